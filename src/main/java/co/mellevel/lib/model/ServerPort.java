/*
 * Models one port of a server and ranks ports by a derived delay. updateSpeedStats turns success
 * count and average speed into delay, and compareTo and compareByDelay sort on it. Unmeasured
 * ports keep delay -1, and the comparison pushes them to the end. The class is abstract, so only
 * subclasses are created.
 */
package co.mellevel.lib.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * 服务器端口节点
 */
public abstract class ServerPort implements Serializable, Comparable<Object> {
  /**
   * host
   */
  public String host;
  /**
   * 协议：tcp/udp
   */
  public String protocol;
  /**
   * 端口
   */
  public int port;
  /**
   * 是否连接
   */
  public boolean connected;
  /**
   * key
   */
  public String key;
  /**
   * 成功的次数
   */
  public int successCount;
  /**
   * 平均速率
   */
  public long avgSpeed;
  /**
   * 排序延时[由成功次数和avgSpeed算出的延时]
   */
  public long delay = -1;

  @Override
  public int compareTo(@NonNull Object o) {
    // An argument that is not a ServerPort throws ClassCastException.
    return compareByDelay((ServerPort) o);
  }

  /**
   * 更新服务器数据
   */
  public void updateSpeedStats(int success, long avgSpeed) {
    this.successCount = success;
    this.avgSpeed = avgSpeed;
    // Both counts must be positive; otherwise delay resets to -1.
    if (this.successCount > 0 && this.avgSpeed > 0L) {
      // Fewer successes raise the penalty. Example: 80 successes give adj 1.2, and avgSpeed 100
      // gives delay 144; over tcp, adj is 1.3 and delay is 169.
      double adj = (100.0d - this.successCount) / 100 + 1;
      if ("tcp".equalsIgnoreCase(protocol)) {
        adj += 0.1d;
      }
      delay = (long) (this.avgSpeed * adj * adj);
    } else {
      delay = -1;
    }
  }

  /**
   * 根据延时的快慢排序
   */
  public int compareByDelay(@NonNull ServerPort r) {
    if (delay == r.delay) return 0;
    // A negative delay always sorts after a measured one; otherwise the order is ascending.
    if (delay < 0) return 1;
    if (r.delay < 0) return -1;
    return delay <= r.delay ? -1 : 1;
  }

  @Override
  public String toString() {
    return "Port [host=" + host + ", proto=" + protocol + ", port=" + port +
        ", key=" + key + ", isConnect=" + connected + ", success=" + successCount +
        ", avgSpeed=" + avgSpeed + ", delay=" + delay + "]";
  }
}
