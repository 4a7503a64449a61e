/*
 * Builds the data for one user's travel timeline. It loads the user's trip request bills with
 * certain statuses, newest start date first. For each bill it builds a map with the start date,
 * destination, slogan, poem and two image URLs. Poems are loaded once from er_timelinedata and
 * drawn at random for each bill, while the city data is queried once per bill. The result holds
 * the "data" list and a "cityCount".
 */
package kd.fi.er.business.servicehelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class ErTimeLineServiceHelper {
    private static Log logger = LogFactory.getLog(ErTimeLineServiceHelper.class);

    public static Map getTimeLineInfo(Map<String, Object> paramMap) throws Exception {
        ArrayList<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> resultMap = new HashMap<>();

        // The "name" entry carries the user id and must parse as a Long.
        Long userID = Long.valueOf(paramMap.get("name").toString());
        IErDao erDao = ErDaoFactory.getInstance("er_tripreqbill");
        // Only bills whose status is one of these four codes are shown.
        QFilter[] qFilters = new QFilter[]{new QFilter("applier_Id", "=", userID), new QFilter("billstatus", "in", new String[]{"E", "F", "G", "I"})};
        DynamicObject[] dynamicObjects = erDao.query(qFilters, "rstartdate desc");

        // Loads the poem from every er_timelinedata record; blank poems are dropped, so a random
        // pick never gives an empty text.
        DynamicObject[] poemsDo = BusinessDataServiceHelper.load("er_timelinedata", "poem", new QFilter[]{});
        List<String> poems = new ArrayList<>();
        int len = poemsDo.length;
        for (int i = 0; i < len; i++) {
            String poem = poemsDo[i].getLocaleString("poem").getLocaleValue();
            if (poem != null && !poem.equals("")) {
                poems.add(poem);
            }
        }
        int poemLength = poems.size();
        // nextInt(poemLength) returns an index in [0, poemLength), so every stored poem can be
        // picked.
        Random rdm = new SecureRandom();
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];

            String cityName = dynamicObject.get("rto").toString();
            Map<String, Object> singleCity = new HashMap<>();

            Object rstartdate = dynamicObject.get("rstartdate");
            if (rstartdate != null) {
                //只获取到秒
                singleCity.put("date", rstartdate.toString().substring(0, 19));
            }

            //根据城市获取url，slogon
            QFilter filter = new QFilter("city", "=", cityName);
            // One query per bill and only the first match is used, so duplicate city records have
            // no effect.
            DynamicObject[] datas = BusinessDataServiceHelper.load("er_timelinedata", "url,slogon", new QFilter[]{filter});
            // A city with no record gets the localized default slogan and poem and the default
            // images.
            if (datas.length == 0) {
                singleCity.put("slogon", ResManager.loadKDString("只看风景，不问脚下", "ErTimeLineServiceHelper_0", "fi-er-business", new Object[0]));
                singleCity.put("poem", ResManager.loadKDString("春风十里-不如有你", "ErTimeLineServiceHelper_1", "fi-er-business", new Object[0]));
                singleCity.put("city", UrlService.getDomainContextUrl() + "/private/timeline/city/default.jpg");
                singleCity.put("cityBg", UrlService.getDomainContextUrl() + "/private/timeline/bgimg/default.png");
            } else {
                singleCity.put("slogon", datas[0].getLocaleString("slogon").getLocaleValue());
                // When no poems are stored, the default poem is used even though the city has a
                // record.
                singleCity.put("poem", poemLength > 0 ? poems.get(rdm.nextInt(poemLength))
                        : ResManager.loadKDString("春风十里-不如有你", "ErTimeLineServiceHelper_1", "fi-er-business", new Object[0]));
                singleCity.put("city", UrlService.getDomainContextUrl() + "/private/timeline/" + datas[0].getString("url"));
                // The background path is the stored path with every "city" replaced by "bgimg",
                // for example city/a.jpg becomes bgimg/a.jpg.
                singleCity.put("cityBg", UrlService.getDomainContextUrl() + "/private/timeline/" + datas[0].getString("url").replaceAll("city", "bgimg"));
            }
            singleCity.put("cityName", cityName);
            dataList.add(singleCity);
        }
        resultMap.put("data", dataList);
        // Counts bills rather than distinct cities, so two trips to one city count twice.
        resultMap.put("cityCount", dynamicObjects.length);
        logger.info("datamap--" + resultMap);
        return resultMap;
    }

}
