package net.lorletix.login.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorletix.login.LoginCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Integrazioni con gli altri plugin della suite: ShadowBasics (spawn dopo
 * l'accesso), ShadowPermissions (ricalcolo dei permessi dopo l'accesso) e
 * ShadowControl. Tutto per riflessione; si riaggancia quando i plugin vengono
 * abilitati o disabilitati.
 */
public final class SuiteBridge implements Listener {

  private final LoginCore core;

  private SuiteApi permissions;
  private Plugin basics;
  private Object spawnModule;
  private Method resolveSpawn;

  /** Avvisi gia' scritti nel log, per non ripeterli. */
  private final Set<String> announced = new LinkedHashSet<>();

  private String basicsStatus = "assente";
  private String permissionsStatus = "assente";

  public SuiteBridge(LoginCore core) {
    this.core = core;
  }

  public void enable() {
    detect();
  }

  public void disable() {
    permissions = null;
    basics = null;
    spawnModule = null;
  }

  /** Valuta tutto quello che gira su questo server adesso. */
  public void detect() {
    detectBasics();
    detectPermissions();
  }

  @EventHandler
  public void onPluginEnable(PluginEnableEvent event) {
    // Plugin names are compared exactly, including case.
    String name = event.getPlugin().getName();
    if (name.equals("ShadowBasics")) {
      detectBasics();
    } else if (name.equals("ShadowPermissions")) {
      detectPermissions();
    } else if (name.equals("ShadowControl")) {
      core.control().detect();
    }
  }

  @EventHandler
  public void onPluginDisable(PluginDisableEvent event) {
    String name = event.getPlugin().getName();
    if (name.equals("ShadowBasics")) {
      // resolveSpawn keeps its old value, but it is only used while spawnModule is set.
      basics = null;
      spawnModule = null;
      basicsStatus = "assente";
    } else if (name.equals("ShadowPermissions")) {
      permissions = null;
      permissionsStatus = "assente";
    }
  }

  private void detectBasics() {
    // When the setting is off, any module cached earlier is left in place. afterLogin checks the
    // setting again.
    if (!core.settings().basicsSpawn()) {
      basicsStatus = "spento da config";
      return;
    }

    Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowBasics");
    if (plugin == null || !plugin.isEnabled()) {
      basicsStatus = "assente";
      spawnModule = null;
      return;
    }

    try {
      // plugin.core -> core.modules -> modules.registered["spawn"]
      Object basicsCore = plugin.getClass().getMethod("core").invoke(plugin);
      Object modules = basicsCore.getClass().getMethod("modules").invoke(basicsCore);
      Object registered = modules.getClass().getMethod("registered").invoke(modules);
      // A non-Map result is treated like a missing method, so it goes to the same failure branch.
      if (!(registered instanceof Map<?, ?> map)) {
        throw new NoSuchMethodException("registered");
      }

      Object module = map.get("spawn");
      if (module == null) {
        basicsStatus = "modulo spawn assente";
        spawnModule = null;
        return;
      }

      Method resolve = module.getClass().getMethod("resolve", Player.class);
      resolve.setAccessible(true);

      // These fields are assigned only after every lookup has succeeded.
      basics = plugin;
      spawnModule = module;
      resolveSpawn = resolve;
      basicsStatus = "spawn dopo l'accesso";
      announceOnce("ShadowBasics", "il teletrasporto allo spawn avviene dopo l'accesso.");
    } catch (Throwable different) {
      spawnModule = null;
      basicsStatus = "aggancio non riuscito";
      announceOnce("ShadowBasics",
          "trovato, ma il modulo spawn non risponde come previsto: il teletrasporto dopo l'accesso resta spento.");
    }
  }

  private void detectPermissions() {
    if (!core.settings().permissionsHold()) {
      // An earlier handle is dropped too, since afterLogin does not read the setting.
      permissions = null;
      permissionsStatus = "spento da config";
      return;
    }

    // This replaces any previous handle. null means the plugin is absent or disabled, or the
    // service is not registered yet.
    permissions = SuiteApi.attach(
        "ShadowPermissions",
        "net.lorletix.permissions.api.ShadowPermissionsAPI",
        core.logger());
    if (permissions == null) {
      permissionsStatus = "assente";
      return;
    }

    permissionsStatus = "ricalcolo dopo l'accesso";
    announceOnce("ShadowPermissions", "i permessi vengono ricalcolati dopo l'accesso, mai prima.");
  }

  /**
   * Va chiamato quando il giocatore ha completato l'accesso: si ricalcolano i
   * permessi e, se richiesto, lo si porta allo spawn.
   *
   * @param firstTime {@code true} per teletrasportarlo allo spawn,
   *                  {@code false} per lasciarlo dov'e'.
   */
  public void afterLogin(Player player, boolean firstTime) {
    // Permissions are refreshed on every login, before the spawn step and regardless of firstTime.
    if (permissions != null) {
      try {
        Object users = permissions.call("users", new Class<?>[0]);
        if (users != null) {
          // Looked up on every login, because users may be of any class.
          Method invalidate = users.getClass().getMethod("invalidate", UUID.class);
          invalidate.setAccessible(true);
          invalidate.invoke(users, player.getUniqueId());
        }
      } catch (Throwable different) {
        // Il servizio non risponde come previsto: l'integrazione dei permessi
        // resta spenta da qui in poi.
        permissions = null;
        // permissions stays null until ShadowPermissions is enabled again or detect() runs.
        permissionsStatus = "aggancio non riuscito";
      }
    }

    // The setting is checked again because detectBasics keeps a cached module when the setting is
    // turned off.
    if (spawnModule == null || !core.settings().basicsSpawn()) {
      return;
    }
    if (!firstTime) {
      return;
    }

    try {
      Object where = resolveSpawn.invoke(spawnModule, player);
      // Anything other than a Location, including null, means no teleport.
      if (where instanceof Location location) {
        // Due tick piu' tardi, sullo scheduler del giocatore.
        core.scheduler().entityLater(player, () -> {
          if (player.isOnline()) {
            player.teleportAsync(location);
          }
        }, 2L);
      }
    } catch (Throwable different) {
      spawnModule = null;
      basicsStatus = "aggancio non riuscito";
    }
  }

  private void announceOnce(String plugin, String what) {
    // The key joins plugin and message, so each distinct message is logged once per bridge.
    if (!announced.add(plugin + what)) {
      return;
    }
    core.logger().info(plugin + ": " + what);
  }

  public String basicsStatus() {
    return basicsStatus;
  }

  public String permissionsStatus() {
    return permissionsStatus;
  }

  /** Riga unica con lo stato di tutte le integrazioni. */
  public String status() {
    // For example: "Basics=assente | Permessi=spento da config | Control=ShadowControl".
    return "Basics=" + basicsStatus
        + " | Permessi=" + permissionsStatus
        + " | Control=" + core.control().status();
  }
}
