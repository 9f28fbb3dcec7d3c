// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Components as the console shows them: plain text, and each click action in braces after its text. */
final class Text {

    private Text() {
    }

    /** Plain text with {@code {run:/cmd}}, {@code {copy:value}}, {@code {suggest:/cmd}} or {@code {url:...}} marks. */
    static String plain(Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        append(component, out);
        return out.toString();
    }

    private static void append(Component component, StringBuilder out) {
        out.append(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        for (Component child : component.children()) {
            append(child, out);
        }
        ClickEvent click = component.clickEvent();
        if (click != null) {
            String action = switch (click.action()) {
                case RUN_COMMAND -> "run";
                case COPY_TO_CLIPBOARD -> "copy";
                case SUGGEST_COMMAND -> "suggest";
                case OPEN_URL -> "url";
                default -> click.action().toString();
            };
            String value = click.payload() instanceof ClickEvent.Payload.Text text ? text.value()
                    : String.valueOf(click.payload());
            out.append(" {").append(action).append(':').append(value).append('}');
        }
    }

    /** A coordinate as short as it reads: {@code 64} rather than {@code 64.0}. */
    static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value)
                : Double.toString(value);
    }
}
