package net.lorletix.login.integration;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * "Aggancio per nome" verso gli altri plugin della suite.
 *
 * I tipi degli altri plugin non sono nel classpath a compile-time, quindi non
 * si possono chiamare i loro servizi in modo tipato. Si ricorre alla
 * riflessione: la classe del servizio si cerca con {@link Class#forName(String,
 * boolean, ClassLoader)} usando il ClassLoader del plugin che la ospita, e i
 * {@code Method} si risolvono una volta sola e restano in cache: da li' in poi
 * ogni chiamata e' un {@code invoke} diretto, niente getMethod a ogni comando.
 *
 * Se il plugin ospite non e' presente, e' disabilitato o il servizio non si
 * trova, {@link #attach} restituisce {@code null}; un metodo mancante o una
 * chiamata fallita danno un valore "vuoto" innocuo e un solo avviso a livello
 * fine.
 */
public final class SuiteApi {

  private final String pluginName;
  private final Object instance;
  private final Class<?> type;
  private final Logger logger;
  private final Map<String, Method> cache = new ConcurrentHashMap<>();

  private SuiteApi(String pluginName, Object instance, Class<?> type,
                   Logger logger) {
    this.pluginName = pluginName;
    this.instance = instance;
    this.type = type;
    this.logger = logger;
  }

  /**
   * Aggancia il plugin {@code pluginName} e il servizio {@code className}.
   * Ritorna {@code null} se il plugin non c'e', non e' abilitato o il servizio
   * non e' registrato: il chiamante considera l'integrazione spenta.
   */
  public static SuiteApi attach(String pluginName, String className,
                                Logger logger) {
    Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
    if (plugin == null || !plugin.isEnabled()) {
      return null; // assente / disabilitato -> off, nessun log
    }
    try {
      // initialize=false loads the class without running its static initialisers. The host
      // plugin's loader is used because the service type lives there.
      Class<?> type = Class.forName(className, false, plugin.getClass().getClassLoader());
      RegisteredServiceProvider<?> registration =
          Bukkit.getServicesManager().getRegistration(type);
      if (registration == null || registration.getProvider() == null) {
        return null; // servizio non pronto -> off
      }
      // The provider is kept as it is. This object never re-checks whether the host is still
      // enabled.
      return new SuiteApi(pluginName, registration.getProvider(), type, logger);
    } catch (Throwable notFound) {
      return null; // classe del servizio non trovata o non caricabile -> off
    }
  }

  public String pluginName() {
    return pluginName;
  }

  /** Versione del plugin ospite (da {@code version()} del servizio). */
  public String version() {
    // A missing method or a failed call gives "?".
    Object value = call("version", new Class<?>[0]);
    return value == null ? "?" : String.valueOf(value);
  }

  // ===================================================================
  //  Invocazione riflessa (una sola istanza, Method in cache)
  // ===================================================================

  /** Invoca un metodo con la firma data. */
  public Object call(String method, Class<?>[] signature, Object... args) {
    // The key is the method name plus the parameter types, so version() is cached as "version[]"
    // and overloads with the same count keep their own Method.
    String key = method + Arrays.toString(signature);
    Method resolved = cache.get(key);
    if (resolved == null) {
      try {
        // Two threads resolving the same key at once each put an equivalent Method, and the last
        // one is kept.
        resolved = type.getMethod(method, signature);
        resolved.setAccessible(true);
        cache.put(key, resolved);
      } catch (Throwable notFound) {
        // Il servizio non ha questo metodo: questa funzione resta spenta.
        warnOnce(key, "metodo " + method + " non trovato");
        return null;
      }
    }
    try {
      return resolved.invoke(instance, args);
    } catch (Throwable failed) {
      // The "!" suffix keeps a failed-call warning separate from the not-found warning for the
      // same method, so each is logged once.
      warnOnce(key + "!", "la chiamata a " + method + " e' fallita: " + failed.getClass().getSimpleName());
      return null;
    }
  }

  /**
   * Legge un componente da un valore restituito dal servizio: invoca il metodo
   * pubblico senza argomenti chiamato {@code name} (per esempio l'accessor di
   * un record). Ritorna {@code null} se non lo trova o se la chiamata fallisce.
   */
  public Object component(Object piece, String name) {
    if (piece == null) {
      return null;
    }
    try {
      // The getter is looked up on every call and not cached, because piece may be of any class.
      Method getter = piece.getClass().getMethod(name);
      getter.setAccessible(true);
      return getter.invoke(piece);
    } catch (Throwable notAMember) {
      return null;
    }
  }

  // ===================================================================
  //  Convenience con default innocui
  // ===================================================================

  public long asLong(String method, Class<?>[] signature, Object... args) {
    Object value = call(method, signature, args);
    // Anything that is not a Number, including null, gives 0.
    return value instanceof Number number ? number.longValue() : 0L;
  }

  public int asInt(String method, Class<?>[] signature, Object... args) {
    Object value = call(method, signature, args);
    // Anything that is not a Number gives 0. intValue truncates, so a Double 2.9 gives 2.
    return value instanceof Number number ? number.intValue() : 0;
  }

  public double asDouble(String method, Class<?>[] signature, Object... args) {
    Object value = call(method, signature, args);
    return value instanceof Number number ? number.doubleValue() : 0.0;
  }

  public boolean asBool(String method, Class<?>[] signature, Object... args) {
    Object value = call(method, signature, args);
    // A null or non-Boolean value gives false.
    return value instanceof Boolean b && b;
  }

  public String asString(String method, Class<?>[] signature, Object... args) {
    Object value = call(method, signature, args);
    // null gives "", never the text "null".
    return value == null ? "" : String.valueOf(value);
  }

  /** Segnaposto messo in cache per ricordare gli avvisi gia' scritti. */
  private static final Method NO_METHOD;

  static {
    // Object.toString always exists, so NO_METHOD is never null. ConcurrentHashMap rejects null
    // values, and a null here would make warnOnce throw.
    Method m = null;
    try {
      m = Object.class.getMethod("toString");
    } catch (NoSuchMethodException ignored) {
    }
    NO_METHOD = m;
  }

  private void warnOnce(String key, String message) {
    // Logga un avviso una volta sola per (plugin, metodo): niente spam.
    if (cache.putIfAbsent("warned:" + key, NO_METHOD) == null) {
      logger.fine(pluginName + ": " + message);
    }
  }
}
