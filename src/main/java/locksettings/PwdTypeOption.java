package locksettings;

/**
 * One choice in the password-type dialog.
 */
public class PwdTypeOption {
    public String name;
    /** 1 pattern, 2 PIN. */
    public int type;
    public boolean selected;
}
