// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;

public class CityEditUtil {
    public static DynamicObject[] getAllCityList() {
        return standin.Store.load("bd_admindivision", null);
    }
}
