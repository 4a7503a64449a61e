/*
 * Groups rows under one card title; the title comes through a setter and rows keep the order in
 * which they were added.
 */
package kd.fi.er.web.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据应用主页卡片：卡片标题及其数据行
 */
public class AppPageModel {

    private String cardTitle;

    private List<AppDataListModel> dataList = new ArrayList<>(3);

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    /**
     * Returns the live list, so a caller that adds to it changes the card directly.
     */
    public List<AppDataListModel> getDataList() {
        return dataList;
    }

    public void addDataListMode(AppDataListModel dataListModel) {
        this.dataList.add(dataListModel);
    }
}
