/*
 * Lives in MIDP's own package so tests can fire the commands a user would choose.
 */
package javax.microedition.lcdui;

/**
 * Test helper: reads the commands that MIDP keeps package-private.
 */
public final class Commands {

   /**
    * Returns the first command whose label matches exactly, or null when none does.
    */
   public static Command find(Displayable d, String label) {
      for (int i = 0; i < d.getCommands().size(); i++) {
         Command c = (Command) d.getCommands().elementAt(i);
         if (c.getLabel().equals(label)) {
            return c;
         }
      }
      return null;
   }

   public static Command itemCommand(Item item) {
      return item.defaultCommand;
   }

}
