package brilato.consensusmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration values of a consensus model, by name
 */
public class Configuration {

   /**
    * Setting a name again replaces its value; an unknown name reads as null.
    */
   private final Map<String, Object> values = new HashMap<>();

   public Object getValue(String name) {
      return values.get(name);
   }

   public void setValue(String name, Object value) {
      values.put(name, value);
   }
}
