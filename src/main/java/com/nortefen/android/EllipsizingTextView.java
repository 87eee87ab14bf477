/*
 * Shortens its text at draw time. setText keeps the full text and marks it stale. Once the width
 * is known, onDraw measures that text with StaticLayout and sets a cut copy that fits maxLines.
 * The settingText flag keeps the cut copy from replacing the full text.
 */
package com.nortefen.android;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that cuts its text to the last whole word that fits in maxLines and ends it with an ellipsis. */
public class EllipsizingTextView extends TextView
{
	private static final String ELLIPSIS = "\u2026";

	/**
	 * These fields have no initializers, so values set by the overridden methods while the
	 * TextView constructor runs are not reset afterwards.
	 */
	private CharSequence fullText;
	private int maxLines;
	private boolean stale;
	private boolean settingText;

	public EllipsizingTextView(Context context)
	{
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines)
	{
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		stale = true;
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// Only text from outside replaces fullText; the cut text that resetText sets passes
		// straight through.
		if (!settingText)
		{
			fullText = text;
			stale = true;
		}
		super.setText(text, type);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (stale)
			resetText();
		super.onDraw(canvas);
	}

	private void resetText()
	{
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Without a width, a line limit or text it returns with stale still set, so the next draw
		// tries again.
		if (maxLines <= 0 || width <= 0 || fullText == null)
			return;
		stale = false;
		String text = fullText.toString();
		Layout layout = createLayout(text, width);
		if (layout.getLineCount() > maxLines)
		{
			text = text.substring(0, layout.getLineEnd(maxLines - 1)).trim();
			while (text.length() > 0 && createLayout(text + ELLIPSIS, width).getLineCount() > maxLines)
			{
				int lastSpace = text.lastIndexOf(' ');
				text = lastSpace > 0 ? text.substring(0, lastSpace) : text.substring(0, text.length() - 1);
			}
			settingText = true;
			setText(text + ELLIPSIS);
			settingText = false;
		}
	}

	private Layout createLayout(String text, int width)
	{
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}
}
