// Stands in for the LuckPerms plug-in: registers a net.luckperms.api.LuckPerms (real API 5.4) with
// LuckPermsProvider that answers the user manager's loadUser/getUser, the non-contextual query
// options and the cached permission data's checkPermission from the stand-in server's permissions.
// Every other API method throws UnsupportedOperationException.
package standin.plugins;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.luckperms.api.util.Tristate;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import standin.StandInServer;

public class LuckPermsStandIn extends JavaPlugin {

    /** Users loaded so far, as LuckPerms keeps them: by loadUser, or on first look-up while online. */
    private final Map<UUID, User> loadedUsers = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        QueryOptions nonContextual = proxy(QueryOptions.class, (name, args) -> switch (name) {
            case "mode" -> QueryMode.NON_CONTEXTUAL;
            default -> unsupported(name);
        });
        QueryOptionsRegistry registry = proxy(QueryOptionsRegistry.class, (name, args) -> switch (name) {
            case "defaultNonContextualOptions" -> nonContextual;
            default -> unsupported(name);
        });
        UserManager userManager = proxy(UserManager.class, (name, args) -> switch (name) {
            case "loadUser" -> CompletableFuture.completedFuture(
                    loadedUsers.computeIfAbsent((UUID) args[0], LuckPermsStandIn::user));
            // A lookup by player name throws here, whereas LuckPerms' getUser(String) returns the
            // loaded user with that name.
            case "getUser" -> args[0] instanceof UUID uuid ? getUser(uuid) : unsupported(name);
            default -> unsupported(name);
        });
        LuckPerms api = proxy(LuckPerms.class, (name, args) -> switch (name) {
            case "getUserManager" -> userManager;
            case "getQueryOptionsRegistry" -> registry;
            default -> unsupported(name);
        });
        callProvider("register", api);
    }

    @Override
    public void onDisable() {
        callProvider("unregister");
        loadedUsers.clear();
    }

    private User getUser(UUID uuid) {
        User user = loadedUsers.get(uuid);
        if (user == null && Bukkit.getPlayer(uuid) != null) {
            user = loadedUsers.computeIfAbsent(uuid, LuckPermsStandIn::user);
        }
        return user;
    }

    private static User user(UUID uuid) {
        CachedPermissionData permissionData = proxy(CachedPermissionData.class, (name, args) -> switch (name) {
            case "checkPermission" -> Tristate.of(StandInServer.current().hasPermission(uuid, (String) args[0]));
            default -> unsupported(name);
        });
        CachedDataManager cachedData = proxy(CachedDataManager.class, (name, args) -> switch (name) {
            case "getPermissionData" -> permissionData;
            default -> unsupported(name);
        });
        return proxy(User.class, (name, args) -> switch (name) {
            case "getCachedData" -> cachedData;
            default -> unsupported(name);
        });
    }

    private static void callProvider(String name, Object... args) {
        try {
            Method method = args.length == 0
                    ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + name + " failed", e);
        }
    }

    /** An implementation of the interface that answers by method name; Object's methods by identity. */
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> type.getSimpleName() + " stand-in";
                };
            }
            return answers.apply(method.getName(), args);
        }));
    }

    private static Object unsupported(String name) {
        throw new UnsupportedOperationException(name + " is not part of the LuckPerms stand-in");
    }
}
