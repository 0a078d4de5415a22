/*
 * Shared abstract base type for the pages of the wake-up pager.
 */
package com.taldatix.panelsync.mediarewards.fragment;

import androidx.fragment.app.Fragment;

public abstract class WakeUpFragment extends Fragment {
}
