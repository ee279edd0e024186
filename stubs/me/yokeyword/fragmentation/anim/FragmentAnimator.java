// Stand-in for Fragmentation's FragmentAnimator (me.yokeyword.fragmentation, a library not served).
package me.yokeyword.fragmentation.anim;

/**
 * Describes fragment transition animations. The stand-in only loads root fragments, which
 * Fragmentation adds without animation, so the base animator carries none.
 */
public class FragmentAnimator {
}
