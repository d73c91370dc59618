/* Stand-in for the host platform: users, read from bos_user records of the in-memory store
   (fields: name, avatar = avatar image path, themenum = theme number, color = theme colour). The
   current user is the one set on RequestContext. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.url.UrlService;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The user's theme: "themeNum" and "color"; empty when the user has no record.
     */
    public static Map<String, Object> getUserTheme(long userId) {
        return getUserThemeNumAndVerNew(userId);
    }

    /**
     * The user's theme: "themeNum" and "color"; empty when the user has no record.
     */
    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new HashMap<>(4);
        DynamicObject user = MemoryStore.load("bos_user", userId);
        if (user != null) {
            theme.put("themeNum", user.get("themenum"));
            theme.put("color", user.get("color"));
        }
        return theme;
    }

    /**
     * The avatar path of each user that has a record (null or blank when it has none); with
     * fullPath a relative path becomes a full URL.
     */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> paths = new LinkedHashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = userId == null ? null : MemoryStore.load("bos_user", userId);
            if (user != null) {
                String path = user.getString("avatar");
                paths.put(userId, fullPath ? UrlService.getImageFullUrl(path) : path);
            }
        }
        return paths;
    }
}
