/*
 * Holds two byte arrays as a fixed pair; the getters return the stored array references, not
 * copies.
 */
package com.google.zxing.qrcode.encoder;

final class ByteArrayPair {
   private final byte[] first;
   private final byte[] second;

   ByteArrayPair(byte[] first, byte[] second) {
      this.first = first;
      this.second = second;
   }

   public byte[] getFirst() {
      return this.first;
   }

   public byte[] getSecond() {
      return this.second;
   }
}
