package kd.fi.er.business.trip.service.validate;

/**
 * 商旅集成数据校验结果：校验通过 success 为 true，否则 message 中累积校验信息
 */
public class Validate {

    /**
     * Starts as success with an empty message, so a validation that adds nothing passes.
     */
    public final Result result = new Result();

    public static class Result {
        public boolean success = true;
        public final StringBuilder message = new StringBuilder();
    }
}
