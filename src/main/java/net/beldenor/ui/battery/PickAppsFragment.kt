/*
 * Lets the user put one of six apps into one of four battery-saver slots stored in shared
 * preferences, then returns to BatterySaverFragment. Each card has a fixed code from "1" to "6". A
 * tap first checks the keys button1 to button4 for that code. If the code is in none of them, it
 * is written into the slot named by the "button" preference, which this screen only reads. If the
 * code is already in a slot, a custom toast is shown and nothing is written. All exits go through
 * MainActivity.setPendingFragment, including the gray area and exit button, which leave without
 * changes.
 */
package net.beldenor.ui.battery

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import net.beldenor.R
import net.beldenor.ui.MainActivity
import net.beldenor.utils.PrefsHelper

/**
 * Keeps no fields of its own: every choice is read from and written to the preferences behind
 * PrefsHelper.instance, so the result survives once this fragment is replaced.
 */
class PickAppsFragment : Fragment() {
    /**
     * Wires up all click listeners once, after onCreateView has inflated fragment_pick_apps, which
     * is why requireView() is safe here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping outside the panel or on the exit button goes back to BatterySaverFragment
        // without reading or writing any slot.
        requireView().findViewById<LinearLayout>(R.id.gray_area).setOnClickListener { MainActivity.setPendingFragment(BatterySaverFragment()) }
        requireView().findViewById<ImageView>(R.id.exit_button).setOnClickListener { MainActivity.setPendingFragment(BatterySaverFragment()) }
        // One editor is opened here and shared by all six listeners. Each writing branch calls
        // apply right after its put, which updates the in-memory preferences at once, so
        // BatterySaverFragment sees the new slot value when it opens.
        val batterysaver = PrefsHelper.instance.getPreferences().edit()
        // Every card listener has the same shape and differs only in card id and code:
        // addplaystore "1", addcalculator "2", addclock "3", addcontacts "4", addmap "5",
        // addcamera "6".
        requireView().findViewById<CardView>(R.id.addcontacts).setOnClickListener {
            // Checks for a duplicate across all four slots. A missing key returns the default "l",
            // which matches no code, so empty slots never block. Example: button1="4" and the
            // others unset means this test fails and the toast path runs.
            if (PrefsHelper.instance.getPreferences().getString("button1", "l") != "4" && PrefsHelper.instance.getPreferences().getString("button2", "l") != "4" && PrefsHelper.instance.getPreferences().getString("button3", "l") != "4" && PrefsHelper.instance.getPreferences().getString("button4", "l") != "4") {
                // Picks the target slot from "button", which defaults to "1" when unset. Example:
                // "button"="2" on this card stores button2="4". If "button" holds anything other
                // than "1" to "4", no branch writes, but the screen still navigates away.
                if (PrefsHelper.instance.getPreferences().getString("button", "1") == "1") {
                    batterysaver.putString("button1", "4")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "2") {
                    batterysaver.putString("button2", "4")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "3") {
                    batterysaver.putString("button3", "4")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "4") {
                    batterysaver.putString("button4", "4")
                    batterysaver.apply()
                }
                (MainActivity.setPendingFragment(BatterySaverFragment()))
            } else {
                // On the rejection path, my_toast is inflated with a null parent because the toast
                // owns the view and no container exists. textView1 receives the message.
                val inflater = layoutInflater
                val layout = inflater.inflate(R.layout.my_toast, null)
                layout.findViewById<TextView>(R.id.textView1).setText(R.string.this_app_is_already_added)
                val toast = Toast(requireContext())
                // Centers the toast vertically with no horizontal offset, then shifts it 70 pixels
                // along the y axis from that center.
                toast.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    70
                )
                toast.setDuration(Toast.LENGTH_LONG)
                toast.setView(layout)
                toast.show()
            }
        }
        // Play-store card with code "1": same duplicate check over the four slots, the same slot
        // choice from "button" and the same toast on a duplicate.
        requireView().findViewById<CardView>(R.id.addplaystore).setOnClickListener {
            if (PrefsHelper.instance.getPreferences().getString("button1", "l") != "1" && PrefsHelper.instance.getPreferences().getString("button2", "l") != "1" && PrefsHelper.instance.getPreferences().getString("button3", "l") != "1" && PrefsHelper.instance.getPreferences().getString("button4", "l") != "1") {
                if (PrefsHelper.instance.getPreferences().getString("button", "1") == "1") {
                    batterysaver.putString("button1", "1")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "2") {
                    batterysaver.putString("button2", "1")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "3") {
                    batterysaver.putString("button3", "1")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "4") {
                    batterysaver.putString("button4", "1")
                    batterysaver.apply()
                }
                (MainActivity.setPendingFragment(BatterySaverFragment()))
            } else {
                val inflater = layoutInflater
                val layout = inflater.inflate(R.layout.my_toast, null)
                layout.findViewById<TextView>(R.id.textView1).setText(R.string.this_app_is_already_added)
                val toast = Toast(requireContext())
                toast.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    70
                )
                toast.setDuration(Toast.LENGTH_LONG)
                toast.setView(layout)
                toast.show()
            }
        }
        // Calculator card with code "2". Example: slots holding "1","l","l","l" with "button"="3"
        // end as "1","l","2","l" after a tap.
        requireView().findViewById<CardView>(R.id.addcalculator).setOnClickListener {
            if (PrefsHelper.instance.getPreferences().getString("button1", "l") != "2" && PrefsHelper.instance.getPreferences().getString("button2", "l") != "2" && PrefsHelper.instance.getPreferences().getString("button3", "l") != "2" && PrefsHelper.instance.getPreferences().getString("button4", "l") != "2") {
                if (PrefsHelper.instance.getPreferences().getString("button", "1") == "1") {
                    batterysaver.putString("button1", "2")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "2") {
                    batterysaver.putString("button2", "2")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "3") {
                    batterysaver.putString("button3", "2")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "4") {
                    batterysaver.putString("button4", "2")
                    batterysaver.apply()
                }
                (MainActivity.setPendingFragment(BatterySaverFragment()))
            } else {
                val inflater = layoutInflater
                val layout = inflater.inflate(R.layout.my_toast, null)
                layout.findViewById<TextView>(R.id.textView1).setText(R.string.this_app_is_already_added)
                val toast = Toast(requireContext())
                toast.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    70
                )
                toast.setDuration(Toast.LENGTH_LONG)
                toast.setView(layout)
                toast.show()
            }
        }
        // Clock card with code "3". Its toast text is a literal string rather than
        // R.string.this_app_is_already_added, so editing that resource does not change the message
        // shown here.
        requireView().findViewById<CardView>(R.id.addclock).setOnClickListener {
            if (PrefsHelper.instance.getPreferences().getString("button1", "l") != "3" && PrefsHelper.instance.getPreferences().getString("button2", "l") != "3" && PrefsHelper.instance.getPreferences().getString("button3", "l") != "3" && PrefsHelper.instance.getPreferences().getString("button4", "l") != "3") {
                if (PrefsHelper.instance.getPreferences().getString("button", "1") == "1") {
                    batterysaver.putString("button1", "3")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "2") {
                    batterysaver.putString("button2", "3")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "3") {
                    batterysaver.putString("button3", "3")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "4") {
                    batterysaver.putString("button4", "3")
                    batterysaver.apply()
                }
                (MainActivity.setPendingFragment(BatterySaverFragment()))
            } else {
                val inflater = layoutInflater
                val layout = inflater.inflate(R.layout.my_toast, null)
                layout.findViewById<TextView>(R.id.textView1).setText("This App Is Already Added")
                val toast = Toast(requireContext())
                toast.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    70
                )
                toast.setDuration(Toast.LENGTH_LONG)
                toast.setView(layout)
                toast.show()
            }
        }
        // Map card with code "5". Same flow: the four-slot duplicate check, then a write to the
        // slot chosen by "button", then navigation.
        requireView().findViewById<CardView>(R.id.addmap).setOnClickListener {
            if (PrefsHelper.instance.getPreferences().getString("button1", "l") != "5" && PrefsHelper.instance.getPreferences().getString("button2", "l") != "5" && PrefsHelper.instance.getPreferences().getString("button3", "l") != "5" && PrefsHelper.instance.getPreferences().getString("button4", "l") != "5") {
                if (PrefsHelper.instance.getPreferences().getString("button", "1") == "1") {
                    batterysaver.putString("button1", "5")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "2") {
                    batterysaver.putString("button2", "5")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "3") {
                    batterysaver.putString("button3", "5")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "4") {
                    batterysaver.putString("button4", "5")
                    batterysaver.apply()
                }
                (MainActivity.setPendingFragment(BatterySaverFragment()))
            } else {
                val inflater = layoutInflater
                val layout = inflater.inflate(R.layout.my_toast, null)
                layout.findViewById<TextView>(R.id.textView1).setText(R.string.this_app_is_already_added)
                val toast = Toast(requireContext())
                toast.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    70
                )
                toast.setDuration(Toast.LENGTH_LONG)
                toast.setView(layout)
                toast.show()
            }
        }
        // Camera card with code "6". Like the clock card, it sets the toast message as a literal
        // string instead of the string resource.
        requireView().findViewById<CardView>(R.id.addcamera).setOnClickListener {
            if (PrefsHelper.instance.getPreferences().getString("button1", "l") != "6" && PrefsHelper.instance.getPreferences().getString("button2", "l") != "6" && PrefsHelper.instance.getPreferences().getString("button3", "l") != "6" && PrefsHelper.instance.getPreferences().getString("button4", "l") != "6") {
                if (PrefsHelper.instance.getPreferences().getString("button", "1") == "1") {
                    batterysaver.putString("button1", "6")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "2") {
                    batterysaver.putString("button2", "6")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "3") {
                    batterysaver.putString("button3", "6")
                    batterysaver.apply()
                } else if (PrefsHelper.instance.getPreferences().getString("button", "1") == "4") {
                    batterysaver.putString("button4", "6")
                    batterysaver.apply()
                }
                (MainActivity.setPendingFragment(BatterySaverFragment()))
            } else {
                val inflater = layoutInflater
                val layout = inflater.inflate(R.layout.my_toast, null)
                layout.findViewById<TextView>(R.id.textView1).setText("This App Is Already Added")
                val toast = Toast(requireContext())
                toast.setGravity(
                    Gravity.CENTER_VERTICAL,
                    0,
                    70
                )
                toast.setDuration(Toast.LENGTH_LONG)
                toast.setView(layout)
                toast.show()
            }
        }
        // Runs once at the end of setup, before any click can happen. Writes made later by the
        // listeners depend on the apply calls inside each branch.
        batterysaver.apply()
    }

    /**
     * Only delegates to the base class. The listeners are attached to views that are released with
     * the view hierarchy, so nothing extra is cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * attachToRoot is false, so the container only supplies layout parameters and the fragment
     * manager adds the returned view itself. Adding it here too would attach the view twice.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pick_apps, container, false)
    }
}
