// Stand-in for Fragmentation's ISupportFragment (me.yokeyword.fragmentation, a library not served).
package me.yokeyword.fragmentation;

/** A fragment SupportActivity can load and find; implementations are androidx Fragments. */
public interface ISupportFragment {
}
