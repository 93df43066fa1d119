package com.zaltetro.lib.ui.adapter;

import android.widget.TextView;

/**
 * The text view of one FAQExpandableAdapter question or answer row, kept in the row's tag.
 */
class DetailHolder {
	TextView text;
}
