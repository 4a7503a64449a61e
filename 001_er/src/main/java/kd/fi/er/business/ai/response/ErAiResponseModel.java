/*
 * Builds the reply handed back to the assistant through two static factories, one per reply kind.
 * Each factory fills only the fields of its kind and leaves the others null, and the getters
 * expose them for serialisation.
 */
package kd.fi.er.business.ai.response;

import kd.fi.er.business.ai.response.model.NumCardModel;

/**
 * 返回给智能助手的应答：文本应答只有内容；卡片应答带卡片标识和卡片数据（标题、明细和参数）。
 * 应答整体序列化为 JSON 交给助手。
 */
public class ErAiResponseModel {

    /**
     * 文本应答
     */
    private static final String TYPE_TEXT = "text";
    /**
     * 卡片应答
     */
    private static final String TYPE_CARD_JSON = "cardJson";

    /**
     * Set only by the two factories; an instance made with the implicit default constructor has a
     * null type and no content.
     */
    private String type;
    private String content;
    private Object cardId;
    private NumCardModel cardData;
    private Object extData;

    /**
     * Leaves cardId, cardData and extData null.
     */
    public static ErAiResponseModel createTextResponse(String content) {
        ErAiResponseModel model = new ErAiResponseModel();
        model.type = TYPE_TEXT;
        model.content = content;
        return model;
    }

    /**
     * @param cardData 卡片数据
     * @param cardId 助手传入的卡片标识
     * @param extData 附加数据，可为空
     */
    public static ErAiResponseModel createCardJsonResponse(NumCardModel cardData, Object cardId, Object extData) {
        // Leaves content null; the card arguments are stored as given, so a null cardData yields a
        // card reply with no data.
        ErAiResponseModel model = new ErAiResponseModel();
        model.type = TYPE_CARD_JSON;
        model.cardData = cardData;
        model.cardId = cardId;
        model.extData = extData;
        return model;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public Object getCardId() {
        return cardId;
    }

    public NumCardModel getCardData() {
        return cardData;
    }

    public Object getExtData() {
        return extData;
    }
}
