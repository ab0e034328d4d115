/*
 * Sets up a TCP/UDP segmented button that is tied to the PROFILE_MODE int preference. The button
 * starts on the stored value, and each check writes 0 for TCP or 1 for any other segment.
 */
package com.rensavio.Utils

import com.creageek.segmentedbutton.SegmentedButton
import com.rensavio.MyVPNApplication

object SegmentHelper {

    fun createSegment(segmented: SegmentedButton) {
        segmented {
            // The stored mode is also the item index, since TCP is item 0 and UDP is item 1. When
            // no value is stored, this is 1, which is UDP.
            setInitialCheckedIndex(getInitIndex())
            initWithItems {
                listOf("TCP","UDP")
            }
            onSegmentChecked { segment ->
                when(segment.text) {
                    "TCP" -> SharedPreferenceHelper.setSharedPreferenceInt(MyVPNApplication.getContext(),"PROFILE_MODE", 0)
                    else -> SharedPreferenceHelper.setSharedPreferenceInt(MyVPNApplication.getContext(),"PROFILE_MODE", 1)
                }
            }
            onSegmentUnchecked { segment ->
            }
            onSegmentRechecked { segment ->
            }
        }
    }

    fun getInitIndex() : Int {
        // This returns 1 when PROFILE_MODE has never been set.
        return SharedPreferenceHelper.getSharedPreferenceInt(MyVPNApplication.getContext(),"PROFILE_MODE", 1)
    }
}
