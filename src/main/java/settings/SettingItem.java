/*
 * Pairs a setting's numeric id with its name; toString returns only the name for an ArrayAdapter
 * row.
 */
package settings;

public class SettingItem {
    public final int id;
    public final String name;

    public SettingItem(int id, String name){
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString(){
        return name;
    }
}
