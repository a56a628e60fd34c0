/*
 * Supplies, on each get call, the values that ComponentGraph gathers from the stored set.
 */
package unnamed;

import com.google.firebase.inject.Provider;

import java.util.Set;

public final class SetProvider implements Provider {
   public final Set values;

   public SetProvider(final Set values) {
      this.values = values;
   }

   public static Provider of(final Set values) {
      return new SetProvider(values);
   }

   @Override
   public Object get() {
      // The values are collected on every call, not cached.
      return ComponentGraph.collectValues(this.values);
   }
}
