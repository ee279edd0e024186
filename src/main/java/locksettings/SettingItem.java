package locksettings;

/**
 * One row of the lock settings list. type: 1 switch (checked), 2 plain, 3 title with value.
 */
public class SettingItem {
    public int id;
    public int type;
    public String title;
    public String value;
    public boolean checked;
}
