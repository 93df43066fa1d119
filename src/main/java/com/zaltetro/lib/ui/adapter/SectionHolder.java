package com.zaltetro.lib.ui.adapter;

import android.widget.TextView;

/**
 * The text view of one FAQSectionAdapter row, kept in the row's tag.
 */
class SectionHolder {
	TextView text;
}
