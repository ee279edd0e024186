// Stand-in for Fragmentation's DefaultHorizontalAnimator (me.yokeyword.fragmentation, not served).
package me.yokeyword.fragmentation.anim;

/** The horizontal (slide) transition choice; nothing is pushed over the root here, so it animates nothing. */
public class DefaultHorizontalAnimator extends FragmentAnimator {
}
