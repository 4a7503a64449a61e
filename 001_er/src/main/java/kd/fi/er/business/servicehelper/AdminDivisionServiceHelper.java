package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 行政区划查询
 */
public class AdminDivisionServiceHelper {

    private static final String ADMIN_DIVISION = "bd_admindivision";

    private AdminDivisionServiceHelper() {
    }

    /**
     * Enabled city-level divisions whose name starts with the given name ("北京" finds "北京市").
     *
     * @param cityName 城市名称
     * @return the matching cities, empty when the name is blank or nothing matches
     */
    public static List<DynamicObject> getCityByName(String cityName) {
        // A blank name returns an empty list without a query.
        if (StringUtils.isBlank(cityName)) {
            return Collections.emptyList();
        }
        // A prefix match on the trimmed name, limited to enabled city-level entries.
        QFilter[] filters = {new QFilter("name", "like", cityName.trim() + "%"),
                new QFilter("iscity", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject[] cities = BusinessDataServiceHelper.load(ADMIN_DIVISION, "id,number,name", filters);
        // A modifiable copy, so callers may change the list.
        return cities == null ? Collections.emptyList() : new ArrayList<>(Arrays.asList(cities));
    }

    /**
     * The city of each name, in the order of the names; a name that matches no city or several
     * cities is skipped.
     *
     * @param cityNames 城市名称
     */
    public static List<DynamicObject> getCityByNames(List<String> cityNames) {
        List<DynamicObject> cities = new ArrayList<>();
        if (cityNames == null) {
            return cities;
        }
        for (String cityName : cityNames) {
            List<DynamicObject> found = getCityByName(cityName);
            // A name matching several cities is skipped rather than guessed; the result follows
            // the order of the names.
            if (found.size() == 1) {
                cities.add(found.get(0));
            }
        }
        return cities;
    }
}
