/*
 * Holds a user's membership as Gson fills it from the snake_case keys named in each annotation.
 * The validity checks in DefaultServerApi and ProServerHelper read only remainTime, expireTime and
 * autoRenewing. Absent boolean and int keys keep the defaults false and 0, and absent long keys
 * stay 0.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.util.EmptyHolder;

import com.google.gson.annotations.SerializedName;

public class Membership extends EmptyHolder {

  @SerializedName("request_time")
  private long requestTime;

  @SerializedName("remain_time")
  private long remainTime;

  @SerializedName("expire_time")
  private long expireTime;

  @SerializedName("product_id")
  private String productId;

  @SerializedName("service_type")
  private int serviceType = 0;

  @SerializedName("auto_renewing")
  private boolean autoRenewing = false;

  public long getExpireTime() {
    return expireTime;
  }

  public void setExpireTime(long expireTime) {
    this.expireTime = expireTime;
  }

  public long getRemainTime() {
    return remainTime;
  }

  public void setRemainTime(long remainTime) {
    this.remainTime = remainTime;
  }

  public boolean isAutoRenewing() {
    return autoRenewing;
  }

  public void setAutoRenewing(boolean autoRenewing) {
    this.autoRenewing = autoRenewing;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public long getRequestTime() {
    return requestTime;
  }

  @Override
  public String toString() {
    return "expire_time: " + expireTime +
        " remain_time:" + remainTime +
        " auto_renewing:" + autoRenewing +
        " product_id:" + productId;
  }
}
