/*
 * Caches the company map that OrgUnitServiceHelper.getCompanyOfOrg returns for each organization
 * id, so later lookups by department need no service call. initialMapByOrgs replaces the whole
 * cache, and getComByOrgs and containsDepCom read from it.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class DepCompanyObj {
    private static final Log logger = LogFactory.getLog(DepCompanyObj.class);

    /**
     * Keyed by department or org id; each value is the map the org service returned for that id.
     */
    Map<Long, Map<String , Object>> orgByPattern = new HashMap<>();

    public void initialMapByOrgs(Set<Long> orgs ){
        String orgViewNumber = "01";
        // A null set is swapped for an empty one, so the service always receives a collection.
        Set<Long> orgsCol = orgs == null ? new HashSet<>() : orgs;
        Map<Long, Map<String, Object>> orgByPatternBuild = OrgUnitServiceHelper.getCompanyOfOrg(orgViewNumber, orgsCol);
        OrgUnitServiceHelper.getCompanyOfOrg("01", orgs);
        // A null service result becomes an empty map, so later get and containsKey calls need no
        // null checks.
        orgByPattern = (orgByPatternBuild == null ? new HashMap<>(0) : orgByPatternBuild);
    }

    public Map<String, Object> getComByOrgs(Long dept){
        Map<String, Object> orgMap = orgByPattern.get(dept);

        // An unknown id gives a fresh empty map rather than null; containsDepCom tells a missing
        // id apart from one that maps to an empty map.
        return orgMap == null ? new HashMap<>(0 ) : orgMap;
    }

    public boolean containsDepCom(Long dept){

        return orgByPattern.containsKey(dept);
    }

    public Map<Long, Map<String, Object>> getOrgByPattern() {
        return orgByPattern;
    }

    public void setOrgByPattern(Map<Long, Map<String, Object>> orgByPattern) {
        this.orgByPattern = orgByPattern;
    }

    public void printContains(){
        if(orgByPattern != null && !orgByPattern.isEmpty()){
            orgByPattern.entrySet().stream().forEach(e ->{
                StringBuilder  containsBuilder = new StringBuilder(" orgByPattern contains : ");
                containsBuilder.append(e.getKey()).append(";");
                e.getValue().entrySet().stream().forEach(v -> containsBuilder.append(v.toString()));
                logger.info(containsBuilder.toString());
            });
        }else{
            logger.info(" orgByPattern contains is empty");
        }
    }

}
