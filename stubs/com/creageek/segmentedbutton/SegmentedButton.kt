/*
 * Stand-in for com.creageek.segmentedbutton.SegmentedButton (not served by any registry here): a
 * RadioGroup of RadioButtons with the DSL that SegmentHelper calls.
 */
package com.creageek.segmentedbutton

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * Tracks the checked segment itself. The initial check is set before the listener is attached, so
 * it fires no callback, and a click that changed nothing counts as a recheck.
 */
class SegmentedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {
    private var initialIndex = 0
    private var checked: RadioButton? = null
    private var changed = false
    private var onChecked: (RadioButton) -> Unit = {}
    private var onUnchecked: (RadioButton) -> Unit = {}
    private var onRechecked: (RadioButton) -> Unit = {}

    operator fun invoke(block: SegmentedButton.() -> Unit) {
        block()
    }

    fun setInitialCheckedIndex(index: Int) {
        initialIndex = index
    }

    fun initWithItems(items: () -> List<String>) {
        setOnCheckedChangeListener(null)
        removeAllViews()
        for (item in items()) {
            val segment = RadioButton(context)
            segment.id = View.generateViewId()
            segment.text = item
            segment.setOnClickListener {
                if (!changed) onRechecked(segment)
                changed = false
            }
            addView(segment)
        }
        checked = getChildAt(initialIndex) as? RadioButton
        checked?.isChecked = true
        setOnCheckedChangeListener { _, id ->
            val segment = findViewById<RadioButton>(id)
            if (segment == null || segment === checked) return@setOnCheckedChangeListener
            checked?.let { onUnchecked(it) }
            checked = segment
            changed = true
            onChecked(segment)
        }
    }

    fun onSegmentChecked(listener: (RadioButton) -> Unit) {
        onChecked = listener
    }

    fun onSegmentUnchecked(listener: (RadioButton) -> Unit) {
        onUnchecked = listener
    }

    fun onSegmentRechecked(listener: (RadioButton) -> Unit) {
        onRechecked = listener
    }
}
