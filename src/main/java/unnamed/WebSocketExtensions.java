/*
 * Immutable value for WebSocket extension settings: whether per-message deflate is on, optional
 * client and server window sizes, the two no-context-takeover flags, and whether unknown values
 * were seen. Equality, hashing and text form cover all six fields.
 */
package unnamed;

public final class WebSocketExtensions {
   public final boolean perMessageDeflate;
   public final Integer clientMaxWindowBits;
   public final boolean clientNoContextTakeover;
   public final Integer serverMaxWindowBits;
   public final boolean serverNoContextTakeover;
   public final boolean unknownValues;

   public WebSocketExtensions(boolean perMessageDeflate, Integer clientMaxWindowBits, boolean clientNoContextTakeover, Integer serverMaxWindowBits, boolean serverNoContextTakeover, boolean unknownValues) {
      this.perMessageDeflate = perMessageDeflate;
      this.clientMaxWindowBits = clientMaxWindowBits;
      this.clientNoContextTakeover = clientNoContextTakeover;
      this.serverMaxWindowBits = serverMaxWindowBits;
      this.serverNoContextTakeover = serverNoContextTakeover;
      this.unknownValues = unknownValues;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof WebSocketExtensions) {
            WebSocketExtensions that = (WebSocketExtensions) other;
            // Window sizes may be null, so they go through AppHelper.equalsNullable instead of ==,
            // which on Integer objects would compare references.
            if (this.perMessageDeflate == that.perMessageDeflate && AppHelper.equalsNullable(this.clientMaxWindowBits, that.clientMaxWindowBits) && this.clientNoContextTakeover == that.clientNoContextTakeover && AppHelper.equalsNullable(this.serverMaxWindowBits, that.serverMaxWindowBits) && this.serverNoContextTakeover == that.serverNoContextTakeover && this.unknownValues == that.unknownValues) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      // Folds fields in declaration order with multiplier 31, booleans as 1 or 0 and a null window
      // size as 0; only perMessageDeflate set gives 31^5 = 28629151, only unknownValues set gives
      // 1.
      int result = (this.perMessageDeflate ? 1 : 0) * 31;
      Integer clientBits = this.clientMaxWindowBits;
      result = (result + (clientBits != null ? clientBits.hashCode() : 0)) * 31;
      result = (result + (this.clientNoContextTakeover ? 1 : 0)) * 31;
      Integer serverBits = this.serverMaxWindowBits;
      result = (result + (serverBits != null ? serverBits.hashCode() : 0)) * 31;
      result = (result + (this.serverNoContextTakeover ? 1 : 0)) * 31;
      return result + (this.unknownValues ? 1 : 0);
   }

   @Override
   public final String toString() {
      // Null window sizes print as null.
      return "WebSocketExtensions(perMessageDeflate=" + this.perMessageDeflate + ", clientMaxWindowBits=" + this.clientMaxWindowBits + ", clientNoContextTakeover=" + this.clientNoContextTakeover + ", serverMaxWindowBits=" + this.serverMaxWindowBits + ", serverNoContextTakeover=" + this.serverNoContextTakeover + ", unknownValues=" + this.unknownValues + ")";
   }
}
