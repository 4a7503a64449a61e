package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人员查询
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /**
     * 按姓名查询人员
     *
     * @param names  姓名
     * @param filter 人员范围, may be null
     * @return the users (bos_user) with one of the names within the range; empty when none
     */
    public static List<DynamicObject> getUserByNames(List<String> names, QFilter filter) {
        // Null or empty names return an empty list without a query, so an empty "in" list never
        // reaches the database.
        if (names == null || names.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter nameFilter = new QFilter("name", "in", names);
        // A null range means every user with a matching name.
        QFilter[] filters = filter == null ? new QFilter[]{nameFilter} : new QFilter[]{nameFilter, filter};
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name", filters);
        // Copied into an ArrayList so callers can add or remove; Arrays.asList alone is
        // fixed-size.
        return users == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(users));
    }
}
