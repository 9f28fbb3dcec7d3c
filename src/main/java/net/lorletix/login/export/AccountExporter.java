package net.lorletix.login.export;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.login.LoginCore;
import net.lorletix.login.auth.Account;
import net.lorletix.login.auth.IdentityPolicy;
import net.lorletix.login.auth.PasswordHasher;

/**
 * Two-way flow with CSV: exports the registrations to an
 * administrator-readable file and can import registrations previously
 * exported or written by hand.
 *
 * <p>The format is CSV with commas and the CSV quoting rules: a field with
 * commas, quotes or newlines is wrapped in double quotes and its quotes are
 * doubled (RFC 4180). The first row may be a header, recognized by its
 * leading field. Imported hashes must be BCrypt.
 *
 * <p>Imports do not overwrite: an account key that already exists counts as
 * skipped.
 */
public final class AccountExporter {

    /** Outcome of an operation: lines handled, skipped and errors. */
    public record Report(int written, int skipped, int failed, List<String> problems) {
    }

    /**
     * The column order must match row() and the indexes read in importLine: 1 uuid, 2 name, 3
     * hash, 4 to 8 dates, IPs and premium, 10 question, 11 answer.
     */
    private static final String HEADER =
            "key,uuid,name,password_hash,registered_at,registered_ip,last_login,last_ip,premium,two_factor,question,answer_hash";

    private final LoginCore core;

    public AccountExporter(LoginCore core) {
        this.core = core;
    }

    // ---- Export -------------------------------------------------------------

    /**
     * Writes all the registrations to <code>target</code> as CSV.
     *
     * @param target file to write
     * @return report of the written rows
     */
    public Report export(File target) {
        List<String> problems = new ArrayList<>();
        int written = 0;
        try {
            File parent = target.getParentFile();
            // If the folder cannot be created, nothing is written and the report shows one
            // failure.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                problems.add("Non ho potuto creare la cartella " + parent);
                return new Report(0, 0, 1, problems);
            }
            // An existing file at target is overwritten from the start.
            try (BufferedWriter out = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
                out.write(HEADER);
                out.newLine();
                for (Account account : core.accounts().all()) {
                    out.write(row(account));
                    out.newLine();
                    written++;
                }
            }
        } catch (IOException failure) {
            problems.add("Scrittura non riuscita: " + failure.getMessage());
            // Rows written before the error are still counted, and the file may hold only part of
            // the export.
            return new Report(written, 0, 1, problems);
        }
        return new Report(written, 0, 0, problems);
    }

    private String row(Account account) {
        // Numbers are written unquoted and booleans as 1 or 0. Only the two-factor flag is
        // exported, never a secret.
        return String.join(",",
                quote(account.key()),
                quote(account.uuid()),
                quote(account.name()),
                quote(account.passwordHash()),
                String.valueOf(account.registeredAt()),
                quote(account.registeredIp()),
                String.valueOf(account.lastLoginAt()),
                quote(account.lastIp()),
                account.premium() ? "1" : "0",
                account.hasTwoFactor() ? "1" : "0",
                quote(account.question()),
                quote(account.answerHash()));
    }

    // ---- Import -------------------------------------------------------------

    /**
     * Imports the registrations of a CSV file under the current identity mode.
     *
     * <p>The recognized columns are those of the export header, in positions,
     * but only name and hash are required: the left-out columns are filled
     * with defaults. Two-factor secrets are not imported.
     *
     * @param source CSV file to read
     * @return the operation report
     */
    public Report importFrom(File source) {
        List<String> problems = new ArrayList<>();
        int imported = 0;
        int skipped = 0;
        int failed = 0;
        if (!source.isFile()) {
            problems.add("Il file non esiste: " + source);
            return new Report(0, 0, 1, problems);
        }
        try (BufferedReader in = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
            String line = in.readLine();
            // An empty file is a failure, not a zero-row success.
            if (line == null) {
                problems.add("Il file e' vuoto.");
                return new Report(0, 0, 1, problems);
            }
            // A header row starting with "key," or "name," is skipped.
            if (!line.toLowerCase(Locale.ROOT).startsWith("key,")
                    && !line.toLowerCase(Locale.ROOT).startsWith("name,")) {
                // No header: this first line is data.
                Result result = importLine(line, problems);
                imported += result.written();
                skipped += result.skipped();
                failed += result.failed();
            }
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                Result result = importLine(line, problems);
                imported += result.written();
                skipped += result.skipped();
                failed += result.failed();
                // Accounts that are skipped as already present add no problem, so only failing
                // rows move this cap.
                if (problems.size() > 50) {
                    problems.add("... e altri problemi: il resto del file non e' stato letto.");
                    break;
                }
            }
        } catch (IOException failure) {
            problems.add("Lettura non riuscita: " + failure.getMessage());
            // Counts gathered before the read error are kept in the report.
            failed++;
        }
        return new Report(imported, skipped, failed, problems);
    }

    private record Result(int written, int skipped, int failed) {
    }

    private Result importLine(String line, List<String> problems) {
        List<String> cells = parse(line);
        // Columns: key,uuid,name,password_hash,... ; at least up to the hash is needed.
        if (cells.size() < 4) {
            problems.add("Riga incompleta: " + shorten(line));
            return new Result(0, 0, 1);
        }
        String uuid = cells.get(1);
        String name = cells.get(2);
        String hash = cells.get(3);
        if (name == null || name.isBlank()) {
            problems.add("Riga senza nome: " + shorten(line));
            return new Result(0, 0, 1);
        }
        // Only BCrypt hashes are accepted, so an imported password can be checked by the usual
        // login path.
        if (!PasswordHasher.isBcrypt(hash)) {
            problems.add(name + ": l'hash non e' BCrypt, riga saltata.");
            return new Result(0, 0, 1);
        }

        // The key is computed with the active identity mode, not taken from
        // the file, so the row lands on the account of the current mode.
        UUID parsed = null;
        // A blank or malformed uuid falls back to the one IdentityPolicy.offlineUuid derives from
        // the name.
        try {
            if (uuid != null && !uuid.isBlank()) {
                parsed = UUID.fromString(uuid);
            }
        } catch (IllegalArgumentException notAUuid) {
            parsed = null;
        }
        if (parsed == null) {
            parsed = IdentityPolicy.offlineUuid(name);
        }
        String key = IdentityPolicy.key(core.settings().identityMode(), parsed, name);

        // Existing accounts are never overwritten, and the row counts as skipped with no message.
        if (core.accounts().exists(key)) {
            return new Result(0, 1, 0);
        }

        // A missing, blank or non-numeric registration time becomes the time of the import. A bad
        // last login becomes 0.
        long registeredAt = number(cells, 4, System.currentTimeMillis());
        String registeredIp = cell(cells, 5);
        long lastLogin = number(cells, 6, 0);
        String lastIp = cell(cells, 7);
        // Premium is set only by exactly "1". Column 9, two_factor, is never read.
        boolean premium = "1".equals(cell(cells, 8));
        String question = cell(cells, 10);
        String answerHash = cell(cells, 11);

        Account account = new Account(key, parsed.toString(), name, hash, registeredAt,
                registeredIp, lastLogin, lastIp, premium, "", false, question, answerHash,
                false, "", 0);
        if (!core.accounts().save(account)) {
            problems.add(name + ": il database non ha scritto.");
            return new Result(0, 0, 1);
        }
        return new Result(1, 0, 0);
    }

    private static String cell(List<String> cells, int index) {
        // Columns past the end of a short row read as "", not null.
        return index < cells.size() ? cells.get(index) : "";
    }

    private static long number(List<String> cells, int index, long fallback) {
        try {
            String text = cell(cells, index);
            return text == null || text.isBlank() ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException notANumber) {
            return fallback;
        }
    }

    private static String shorten(String line) {
        // Messages show at most the first 40 characters of a row.
        return line.length() <= 40 ? line : line.substring(0, 40) + "...";
    }

    // ---- CSV -----------------------------------------------------------------

    /** Quotes a field when it holds commas, quotes or newlines. */
    public static String quote(String value) {
        if (value == null) {
            // Null and "" are exported the same way, and both come back as "" on import.
            return "";
        }
        boolean needs = value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        if (!needs) {
            return value;
        }
        // For example, a"b,c becomes "a""b,c".
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    /** Splits a CSV row honoring quotes and doubled quotes. */
    public static List<String> parse(String line) {
        List<String> cells = new ArrayList<>();
        if (line == null) {
            // An empty list means callers see fewer than four cells and report the row as
            // incomplete.
            return cells;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (quoted) {
                if (character == '"') {
                    if (index + 1 < line.length() && line.charAt(index + 1) == '"') {
                        current.append('"');
                        index++;
                    } else {
                        quoted = false;
                    }
                } else {
                    current.append(character);
                }
            } else {
                switch (character) {
                    // A quote opens quoting wherever it appears, not only at the start of a field.
                    case '"' -> quoted = true;
                    case ',' -> {
                        cells.add(current.toString());
                        current.setLength(0);
                    }
                    default -> current.append(character);
                }
            }
        }
        // The last field is always added, so "a," gives two cells and "" gives one empty cell.
        cells.add(current.toString());
        return cells;
    }
}
