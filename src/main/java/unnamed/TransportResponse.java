/*
 * Abstract result with a status, a message and a duration, built through ResponseBuilder.
 * newBuilder returns an AutoValueTokenResult builder with the duration preset to 0, so the
 * duration stays 0 unless set.
 */
package unnamed;

/**
 * 结果类：状态、说明信息和时长
 */
public abstract class TransportResponse {

  /** 结果的状态 */
  public enum ResponseStatus {
    OK,

    BAD_CONFIG,

    AUTH_ERROR
  }

  public static ResponseBuilder newBuilder() {
    AutoValueTokenResult.Builder builder = new AutoValueTokenResult.Builder();
    builder.setDuration(0L);
    return builder;
  }

  public abstract ResponseStatus getStatus();

  public abstract String getMessage();

  public abstract long getDuration();

  /**
   * 构建{@link TransportResponse}的类
   */
  public abstract static class ResponseBuilder {

    /** 设置结果的时长 */
    public abstract ResponseBuilder setDuration(long duration);

    /** 设置结果的说明信息 */
    public abstract ResponseBuilder setMessage(String message);

    /** 设置结果的状态 */
    public abstract ResponseBuilder setStatus(ResponseStatus status);

    /** 返回{@link TransportResponse}对象 */
    public abstract TransportResponse build();
  }
}
