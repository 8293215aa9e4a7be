/*
 * Reads notifications.json from the classpath once, through a lazily created singleton, and keeps
 * a level and a set of hints for each notification type. Each entry in the "notifications" array
 * gives a type, a severity, hints and optional parameters, and the parameters are forwarded to
 * NotificationWatcher for the matching checker. Notification.getLevel and getHints read from here
 * when a notification has no level of its own.
 */
package io.lornelix.server.events;

import io.lornelix.util.JsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apply the configuration file notifications.json to indicate to the user how to react on this
 * event.
 *
 */
public class NotificationConfiguration {
  private final EnumMap<Notification.NotificationType, Notification.NotificationLevel> levels = new EnumMap<>(Notification.NotificationType.class);
  private final EnumMap<Notification.NotificationType, Set<Notification.NotificationHint>> hints = new EnumMap<>(Notification.NotificationType.class);
  public static final String NOTIFICATIONS_FILENAME = "notifications.json";
  private static final Logger LOGGER = LogManager.getLogger(NotificationConfiguration.class);

  /**
   * Runs only once, when getInstance first touches the holder class, which the JVM initializes
   * lazily and exactly once.
   */
  private NotificationConfiguration() {
    this.loadConfiguration();
  }

  public static NotificationConfiguration getInstance() {
    return NotificationConfigurationHolder.INSTANCE;
  }

  private static class NotificationConfigurationHolder {
    private static final NotificationConfiguration INSTANCE = new NotificationConfiguration();
  }
  
  private void loadConfiguration() {
    InputStream document = NotificationConfiguration.class.getClassLoader().getResourceAsStream(NOTIFICATIONS_FILENAME);
    // With no file, both maps stay empty, so getLevel and getHints return null for every type.
    if (document == null) {
      LOGGER.error("No " + NOTIFICATIONS_FILENAME + " found. Notifications will not be enabled.");
      return;
    }

    JsonObject jobj;
    try (JsonReader jsonReader = JsonHelper.createReader(document)) {
      jobj = jsonReader.readObject();
    } finally {
      try {
        document.close();
      } catch (IOException exc) {
        LOGGER.warn("Error while closing " + NOTIFICATIONS_FILENAME + ".", exc);
      }
    }
    // A missing "notifications" array makes ar null, and the loop then throws outside the
    // per-entry handler.
    JsonArray ar = jobj.getJsonArray("notifications");

    for (JsonValue v : ar) {
      JsonObject notif = v.asJsonObject();
      // Each entry is parsed in its own try, so an unknown type, severity or hint, or a missing
      // field, skips only that entry. The level may already be stored when a later step fails.
      try {
        JsonString type = notif.getJsonString("type");
        JsonString severity = notif.getJsonString("severity");
        JsonArray hint = notif.getJsonArray("hints");
        JsonObject params = notif.getJsonObject("parameters");

        Notification.NotificationType nType = Notification.NotificationType.valueOf(type.getString());
        Notification.NotificationLevel nLevel = Notification.NotificationLevel.valueOf(severity.getString());
        levels.put(nType, nLevel);

        Set<Notification.NotificationHint> list = new HashSet<>();
        for (JsonValue h : hint) {
          list.add(Notification.NotificationHint.valueOf(((JsonString)h).getString()));
        }
        hints.put(nType, list);

        if (params != null) {
          // This creates and schedules the NotificationWatcher singleton if it doesn't exist yet.
          // Parameter values must be JSON strings, or the cast fails and the rest of the entry is
          // skipped.
          params.forEach((key, value) -> NotificationWatcher.getInstance().setParameter(nType, key, ((JsonString)value).getString()));
        }

      } catch (Exception exc) {
        LOGGER.error("Error while parsing  a notification definition.", exc);
      }
    }
  }

  public Notification.NotificationLevel getLevel(Notification.NotificationType type) {
    return levels.get(type);
  }

  public Set<Notification.NotificationHint> getHints(Notification.NotificationType type) {
    return hints.get(type);
  }
}
