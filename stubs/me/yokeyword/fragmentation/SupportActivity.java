// Stand-in for Fragmentation's SupportActivity (me.yokeyword.fragmentation, a library not served).
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Single-activity fragment host on androidx fragments. Fragments are tagged with their class name,
 * which is how findFragment finds them again after the activity is recreated.
 */
public class SupportActivity extends AppCompatActivity {
    /** The animator for fragment transitions; subclasses choose one (the root load does not animate). */
    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    /** The hosted fragment of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return (T) getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
    }

    /** Adds the fragment (an androidx Fragment) to the container as the root of this screen. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        getSupportFragmentManager().beginTransaction()
                .add(containerId, (Fragment) toFragment, toFragment.getClass().getName())
                .commit();
    }
}
