package net.lorletix.login.antibot;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.lorletix.login.LoginCore;

/**
 * Gli strati difensivi che non chiedono nulla al giocatore.
 *
 * <p>Il più importante è la modalità stretta: si conta quante connessioni
 * entrano nell'ultima finestra di tempo, e oltre una soglia il server si
 * stringe per un po' — soltanto chi ha già un account entra finché il
 * picco non rientra.
 *
 * <p>Dietro un proxy senza inoltro l'indirizzo che arriva è sempre lo
 * stesso, e allora i limiti "per indirizzo" sommerebbero i giocatori veri
 * come se fossero un bot solo: {@link #watchForProxy} se ne accorge e avvisa.
 */
public final class AntiBotService {

    private final LoginCore core;

    /** Per ogni indirizzo, quante connessioni ha aperte adesso. */
    private final Map<String, AtomicInteger> connections = new ConcurrentHashMap<>();

    private volatile ConnectionWindow recent = new ConnectionWindow(5000L, 4096);

    /*
     * Per ogni indirizzo, l'ultima connessione vista e quante ne sono arrivate
     * di fila senza pause lunghe: servono a {@link #watchForProxy}.
     */
    private final Map<String, Long> lastFromAddress = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> namesFromAddress = new ConcurrentHashMap<>();

    /** Il controllo sul nome, compilato una volta sola e ricompilato soltanto quando cambia. */
    private volatile Pattern namePattern;

    /**
     * Il testo di partenza di {@link #namePattern}: è ciò che permette di
     * capire se il config è davvero cambiato, nel qual caso soltanto si
     * ricompila.
     */
    private volatile String namePatternSource = "";

    /** Fino a quando il server sta in modalità stretta (epoch millisecondi). */
    private volatile long strictUntil;

    /** Quando è cominciato il giro di stretta più recente. */
    private volatile long strictStarted;

    /** Quante volte si è entrati in modalità stretta da che il server è acceso. */
    private volatile int strictActivations;

    private final AtomicLong refused = new AtomicLong();
    private volatile boolean proxyWarned;

    public AntiBotService(LoginCore core) {
        this.core = core;
    }

    public void reload() {
        // Swapping the window drops every connection counted so far. With capacity 4096, add never
        // returns more than 4096, so a threshold above that can never turn strict mode on.
        this.recent = new ConnectionWindow(core.settings().joinRateWindowMillis(), 4096);

        String source = core.settings().namePattern();
        if (source == null || source.isBlank()) {
            this.namePattern = null;
            this.namePatternSource = "";
        } else if (!source.equals(namePatternSource) || namePattern == null) {
            // Compilarla a ogni connessione costerebbe inutilmente: la si compila una volta.
            try {
                this.namePattern = Pattern.compile(source);
                this.namePatternSource = source;
            } catch (PatternSyntaxException broken) {
                // Un'espressione sbagliata nel config cade qui:
                // si avvisa, e si va avanti col resto del reload.
                this.namePattern = null;
                this.namePatternSource = "";
                core.logger().warning("antibot.name-pattern non e' un'espressione valida (" + broken.getDescription()
                        + "): il controllo sul nome resta spento.");
            }
        }
        // Stesso pattern di prima: l'oggetto compilato è ancora quello giusto.
    }

    /**
     * Decide se far entrare un giocatore che si sta collegando. Ogni
     * chiamata conta anche come connessione per la soglia della modalità
     * stretta, pure se poi viene rifiutata.
     */
    public Decision check(String address, String name, boolean hasAccount, long now) {
        // When disabled, everything passes and nothing is counted, not even toward the strict
        // threshold.
        if (!core.settings().antiBotEnabled()) return Decision.OK;

        // This runs before any refusal, so rejected connections still count toward the strict
        // threshold and the proxy watch.
        note(address, name, now);

        if (!nameLooksReal(name)) {
            refused.incrementAndGet();
            return Decision.no("antibot.bad-name");
        }

        int open = count(address);
        // The check is >=, so with a maximum of 3 and three connections already open, the next one
        // is refused.
        if (open >= core.settings().maxConnectionsPerIp()) {
            refused.incrementAndGet();
            return Decision.no("antibot.too-many-connections");
        }

        // Strict mode turns away only players without an account. Those with one still pass the
        // earlier name and per-address checks.
        if (strict(now) && !hasAccount) {
            refused.incrementAndGet();
            return Decision.no("antibot.strict");
        }

        return Decision.OK;
    }

    /** Decide se permettere una nuova registrazione. */
    public Decision checkRegistration(int registrationsInWindow, long now) {
        if (!core.settings().antiBotEnabled()) return Decision.OK;
        // Strict mode is checked before the per-address count. The count comes from the caller,
        // and >= means a maximum of 3 refuses the fourth registration.
        if (strict(now) && core.settings().strictBlocksRegistrations()) {
            return Decision.no("antibot.strict-registration");
        }
        if (registrationsInWindow >= core.settings().maxRegistrationsPerIp()) {
            return Decision.no("antibot.too-many-registrations");
        }
        return Decision.OK;
    }

    /** Controllo volutamente prudente: blocca i nomi assurdi, non quelli insoliti. */
    public boolean nameLooksReal(String name) {
        if (name == null || name.isBlank()) return false;
        Pattern pattern = namePattern;
        // With no pattern the check is off, and every non-blank name passes.
        if (pattern == null) return true;
        // matches() needs the whole name to fit the pattern, not just a part of it.
        return pattern.matcher(name).matches();
    }

    /** Da chiamare a ogni connessione (anche se poi viene rifiutata). */
    private void note(String address, String name, long now) {
        int threshold = core.settings().joinRateThreshold();
        int inWindow = recent.add(now);

        // The count includes this connection. With a threshold of 20, the 20th connection inside
        // the window turns strict mode on, but only when adaptive is set and the license grants
        // the feature.
        if (inWindow >= threshold && core.settings().adaptive()) {
            if (core.license().feature("L'antibot che si stringe da solo",
                    core.license().limits().adaptiveAntiBot())) {
                // Integer division: a 1500 ms window is reported as 1 second.
                enterStrict(now, "sono arrivate " + inWindow + " connessioni in "
                        + recent.windowMillis() / 1000 + " secondi");
            }
        }

        watchForProxy(address, name, now);
    }

    // ---- modalità stretta -----------------------------------------------

    public void enterStrict(long now, String why) {
        long until = now + core.settings().adaptiveDurationMillis();
        // wasOff is read before strictUntil moves. So a new burst during an active window only
        // pushes the end later: strictStarted stays, no activation is counted and nothing is
        // logged again. Math.max stops a shorter duration from cutting the current window short.
        boolean wasOff = strictUntil <= now;
        strictUntil = Math.max(strictUntil, until);
        if (wasOff) {
            strictStarted = now;
            strictActivations++;
            // Integer division: 90000 ms logs as 1 minute, and anything under 60000 logs as 0.
            core.logger().warning("Antibot: modalita' stretta accesa (" + why + "). Per "
                    + core.settings().adaptiveDurationMillis() / 60_000 + " minuti entra solo chi ha gia' un account.");
            core.control().report("antibot", "Strict mode switched on: " + why);
        }
    }

    public void leaveStrict() {
        // This logs only if strict mode was really active, but the deadline is cleared either way.
        if (strictUntil > System.currentTimeMillis()) {
            core.logger().info("Antibot: modalita' stretta spenta a mano.");
        }
        strictUntil = 0;
    }

    public boolean strict() {
        return strict(System.currentTimeMillis());
    }

    public boolean strict(long now) {
        return strictUntil > now;
    }

    public long strictLeft() {
        return Math.max(0, strictUntil - System.currentTimeMillis());
    }

    public int strictActivations() {
        return strictActivations;
    }

    public long refused() {
        return refused.get();
    }

    public int recentConnections() {
        return recent.count(System.currentTimeMillis());
    }

    // ---- connessioni aperte per indirizzo -------------------------------

    public void opened(String address) {
        if (address == null) return;
        // Counted inside compute, so a close of the same address cannot drop this entry meanwhile.
        connections.compute(key(address), (ignored, counter) -> {
            AtomicInteger open = counter == null ? new AtomicInteger() : counter;
            open.incrementAndGet();
            return open;
        });
    }

    public void closed(String address) {
        if (address == null) return;
        // The entry is removed once the counter reaches zero or below, so idle addresses do not
        // stay in the map. Done inside computeIfPresent, so an open of the same address waits.
        connections.computeIfPresent(key(address),
                (ignored, counter) -> counter.decrementAndGet() <= 0 ? null : counter);
    }

    public int count(String address) {
        AtomicInteger counter = connections.get(key(address));
        // A counter below zero reads as 0.
        return counter == null ? 0 : Math.max(0, counter.get());
    }

    public int trackedAddresses() {
        return connections.size();
    }

    /**
     * Rifà la tabella da capo a partire da ciò che c'è davvero: i conteggi
     * rimasti indietro (un'uscita senza ingresso, o il contrario) altrimenti
     * si accumulerebbero in silenzio.
     */
    public void reconcile(Map<String, Integer> online) {
        // Addresses missing from online are dropped, and the rest are overwritten with the given
        // count. These keys are used as given and do not pass through key().
        connections.keySet().removeIf(address -> !online.containsKey(address));
        for (Map.Entry<String, Integer> entry : online.entrySet()) {
            connections.computeIfAbsent(entry.getKey(), ignored -> new AtomicInteger()).set(entry.getValue());
        }
    }

    // ---- rilevazione di un proxy senza inoltro --------------------------

    private void watchForProxy(String address, String name, long now) {
        // Once warned, nothing more is tracked for the life of this object.
        if (proxyWarned || address == null) return;
        String key = key(address);

        Long last = lastFromAddress.get(key);
        Set<String> names = namesFromAddress.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet());

        // Dopo più di un minuto di pausa si ricomincia a contare da zero.
        if (last != null && now - last > 60_000) names.clear();
        lastFromAddress.put(key, now);

        // Conta i nomi diversi, non le connessioni: chi rientra piu' volte e' uno solo.
        names.add(key(name));
        if (names.size() < 8) return;

        proxyWarned = true;
        core.logger().warning("=================================================");
        core.logger().warning(" Otto o piu' giocatori diversi risultano collegati");
        core.logger().warning(" dallo stesso indirizzo (" + address + ").");
        core.logger().warning("");
        core.logger().warning(" Se questo server sta dietro un proxy, l'indirizzo");
        core.logger().warning(" reale non sta arrivando: accendi l'inoltro");
        core.logger().warning(" (Velocity modern forwarding o BungeeCord ip-forward)");
        core.logger().warning(" e leggi la sezione 'proxy' del config.");
        core.logger().warning("");
        core.logger().warning(" Finche' resta cosi', i limiti per indirizzo valgono");
        core.logger().warning(" per tutto il server insieme e possono bloccare");
        core.logger().warning(" giocatori veri.");
        core.logger().warning("=================================================");
        core.control().report("proxy", "Many players from one address: real-address forwarding looks turned off.");
    }

    private static String key(String address) {
        // Locale.ROOT keeps the key independent of the default locale. A null address maps to "?",
        // so all unknown addresses share one entry.
        return address == null ? "?" : address.toLowerCase(Locale.ROOT);
    }

    public String status() {
        if (!core.settings().antiBotEnabled()) return "off (disabled in config)";
        // Seconds left are truncated, so 1999 ms shows as 1s.
        return (strict() ? "STRICT for another " + strictLeft() / 1000 + "s" : "normal")
                + ", " + recentConnections() + " recent connections, " + refused + " refused in total";
    }

    /** Esito di un controllo di connessione. */
    public record Decision(boolean allowed, String messageKey) {
        /**
         * Only refusals carry a message key. OK has null.
         */
        static final Decision OK = new Decision(true, null);

        static Decision no(String key) {
            return new Decision(false, key);
        }
    }
}
