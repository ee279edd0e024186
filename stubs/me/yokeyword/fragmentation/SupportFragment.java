// Stand-in for Fragmentation's SupportFragment (me.yokeyword.fragmentation, a library not served).
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

/** Base of the fragments a SupportActivity hosts. */
public class SupportFragment extends Fragment implements ISupportFragment {
}
