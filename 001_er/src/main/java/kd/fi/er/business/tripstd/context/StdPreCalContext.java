/*
 * Bundles four lookup caches used while pre-computing travel standards: users,
 * department-to-company mappings, included-employee records and per-company reimbursement levels.
 * Each cache starts as an empty instance, so getters return a usable object before anything is
 * loaded. Callers fill the caches through each object's own initial methods or replace them
 * through the setters. printContains logs the contents of all four in a fixed order.
 */
package kd.fi.er.business.tripstd.context;

import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;

//差旅标准预计算上下文
public class StdPreCalContext {
    UserDynamicObj userDynamicObj = new UserDynamicObj();
    DepCompanyObj depCompanyObj = new DepCompanyObj();
    IncludeEmployeeObj includeEmployeeObj = new IncludeEmployeeObj();
    UserComReimLevelObj userComReimLevelObj = new UserComReimLevelObj();


    public UserDynamicObj getUserDynamicObj() {
        return userDynamicObj;
    }

    public void setUserDynamicObj(UserDynamicObj userDynamicObj) {
        this.userDynamicObj = userDynamicObj;
    }

    public DepCompanyObj getDepCompanyObj() {
        return depCompanyObj;
    }

    public void setDepCompanyObj(DepCompanyObj depCompanyObj) {
        this.depCompanyObj = depCompanyObj;
    }

    public IncludeEmployeeObj getIncludeEmployeeObj() {
        return includeEmployeeObj;
    }

    public void setIncludeEmployeeObj(IncludeEmployeeObj includeEmployeeObj) {
        this.includeEmployeeObj = includeEmployeeObj;
    }

    public UserComReimLevelObj getUserComReimLevelObj() {
        return userComReimLevelObj;
    }

    public void setUserComReimLevelObj(UserComReimLevelObj userComReimLevelObj) {
        this.userComReimLevelObj = userComReimLevelObj;
    }

    /**
     * Delegates to each cache in turn, and each holder logs either its entries or an empty notice.
     */
    public void printContains(){
        userDynamicObj.printContains();
        depCompanyObj.printContains();
        includeEmployeeObj.printContains();
        userComReimLevelObj.printContains();
    }

}
