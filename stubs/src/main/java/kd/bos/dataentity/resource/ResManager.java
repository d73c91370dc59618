/* Stand-in for the host platform: resource texts. There is one language here, so a text comes
   back as given, with {0}, {1}, ... filled from the arguments. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * @param text the text, with placeholders {0}, {1}, ...
     * @param key the resource key (not used here)
     * @param project the resource project (not used here)
     * @param args the values for the placeholders; a placeholder with no argument is left as is
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        if (result != null && args != null) {
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return result;
    }
}
