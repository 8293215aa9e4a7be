/*
 * Backs the notification REST endpoints and the check of configuration properties. Notification
 * output is streamed as JSON straight into the HTTP response, grouped by notification type,
 * filtered by a time threshold and by whether the user may see the related table, and ends with
 * the newest appearance time so the client can ask for later ones. Users for whom
 * WebUtils.isLimitedUser is true get an empty object. The static compute methods walk the
 * configuration and report renamed, removed, unknown, migrated and warned properties to a
 * caller-supplied consumer as DeprecatedParameter values.
 */
package io.lornelix.monitor.services;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.VTable;
import io.lornelix.commons.license.License;
import io.lornelix.conf.ConfOptions;
import io.lornelix.conf.ConfigurationProperties;
import io.lornelix.conf.DeprecatedProperties;
import io.lornelix.i18n.I18n;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.events.CompactTableNotification;
import io.lornelix.server.events.IndexSizeNotification;
import io.lornelix.server.events.IndexUnusedNotification;
import io.lornelix.server.events.Notification;
import io.lornelix.server.events.NotificationList;
import io.lornelix.server.events.NotificationWatcher;
import io.lornelix.server.events.TableSizeNotification;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.json.stream.JsonGenerator;

import spark.Response;

/**
 * REST services about notifications.
 */
public class NotificationService {


  /**
   * Recomputes notifications first, then returns all of them, since a null time means a threshold
   * of 0.
   */
  public String refresh(String user, Response res) {
    if(WebUtils.isLimitedUser(user)){
      return "{}";
    }
    NotificationWatcher.getInstance().computeNotifications();
    return getNotifications(user, res, null);
  }

  /**
   * Return global parameters to show notifications.
   */
  public String getGlobalParameters(Response res) {
    // JSON goes straight into the response stream, so the empty string returned on success is not
    // the body; only on failure is the returned error text meant to be sent.
    try (OutputStream os = WebUtils.getOutputStream(res)) {
      try (JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
        json.writeStartObject();

        License licenseStatus = Master.get().getLicense();
        // With no license the expiration is reported as 0; otherwise it is the validity date as
        // epoch milliseconds.
        long licenseExpiration = licenseStatus == null ? 0 :licenseStatus.getInformations().getValidityDate().getTime();
        json.write("index.max.memory.warning", IndexSizeNotification.RATIO_ALMOST);
        json.write("index.max.memory.error", IndexSizeNotification.RATIO_TOO);
        json.write("table.max.memory.warning", TableSizeNotification.RATIO_ALMOST);
        json.write("table.max.memory.error", TableSizeNotification.RATIO_TOO);
        json.write("table.need.compaction", CompactTableNotification.RATIO_NEED_COMPACTION);
        json.write("license.expiration", licenseExpiration);
        json.write("nodes.configured", Cluster.getInstance().getNodes().getConfiguredCount());
        json.write("nodes.running", Cluster.getInstance().getNodes().getRunningNodeCount());
        json.write("index.unused.since", IndexUnusedNotification.UNUSED_SINCE_DAYS);

        json.writeEnd();
      }
      return "";
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Return notifications.
   */
  @VisibleForTesting
  public String getNotifications(String user, Response res, String time) {
    if(WebUtils.isLimitedUser(user)){
      return "{}";
    }
    // Only notifications whose last appearance is strictly greater than this value are sent, so
    // passing back a previously returned "last" yields only newer ones.
    long timestamp = (time != null) ? Long.parseLong(time) : 0;

    try (OutputStream os = WebUtils.getOutputStream(res)) {
      try (JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
        // Shared across all types so that "last" ends up as the maximum last appearance over every
        // notification written.
        AtomicLong last = new AtomicLong(0);
        json.writeStartObject();
        for (Notification.NotificationType t : Notification.NotificationType.values()) {
          sendNotifications(t, user, timestamp, json, last);
        }
        json.write("last", last.get());
        json.writeEnd();
      }
      return "";
    } catch (Exception exc) {
      return WebUtils.generateError(exc);
    }
  }

  /**
   * Generate a list of notifications by type.
   */
  public void sendNotifications(Notification.NotificationType t, String user, long since, JsonGenerator js,
                                AtomicLong last) {
    // One array per type, keyed by the type name; a type with no matching notification still gets
    // an empty array.
    js.writeStartArray(t.name());
    NotificationList.getCurrent().getList().stream()
            .filter(n -> n.getLastAppearance() > since && n.getType() == t)
            .filter(n -> n.getVTable() == null ||
                    (n.getVTable() != null && WebUtils.doShow(n.getVTable(), user)))
            .forEach(n -> sendNotif(n, js, last));
    js.writeEnd();
  }

  /**
   * Writes one notification object and raises the running maximum; trigger, threshold and message
   * keys are omitted when null, and table only when a table is attached.
   */
  private void sendNotif(Notification req, JsonGenerator js, AtomicLong last) {
    js.writeStartObject();
    js.write("type", req.getType().name());
    js.write("level", req.getLevel().name());

    js.writeStartArray("hints");
    if (req.getHints() != null) {
      req.getHints().stream().forEach(h -> js.write(h.name()));
    }
    js.writeEnd();

    js.write("subtitle", req.getSubtitle());
    VTable table = req.getVTable();
    if (table != null) {
      js.write("table", table.getFullName());
    }
    js.write("index", req.getIndexName());
    if (req.getTrigger() != null) {
      js.write("trigger", req.getTrigger().doubleValue());
    }
    if (req.getThreshold() != null) {
      js.write("threshold", req.getThreshold().doubleValue());
    }
    if (req.getMessage() != null) {
      js.write("message", req.getMessage());
    }
    js.write("start", req.getStartTime());
    long l = req.getLastAppearance();
    js.write("last", l);
    js.writeEnd();
    // Example: with last at 100 and this notification last seen at 250, last becomes 250; a later
    // one at 180 leaves it at 250.
    if (last.get() < l) {
      last.set(l);
    }
  }

  /**
   * Runs the five checks in a fixed order, so the consumer receives renamed entries first and
   * warning entries last; the same key can be reported by more than one check.
   */
  public static void computeInvalidProperties(Consumer<DeprecatedParameter> function) {
    computeRenamedProperties(function);
    computeRemovedProperties(function);
    computeUnknownProperties(function);
    computeMigratedProperties(function);
    computeWarningProperties(function);
  }

  /**
   * Only reports renamed properties whose old key has a value, and the message varies with the
   * case: if the old property is in use it shows the old value, otherwise it shows the value of
   * the new key.
   */
  private static void computeRenamedProperties(Consumer<DeprecatedParameter> function) {
    Map<String, String> renamedProperties = DeprecatedProperties.renamedProperties();
    for (Map.Entry<String, String> entry : renamedProperties.entrySet()) {
      String oldKey = entry.getKey();
      String oldValue = ConfigurationProperties.getProperty(oldKey);
      if (oldValue != null) {
        String newKey = entry.getValue();
        String message;
        if (ConfigurationProperties.isOldPropertyUsed(oldKey)) {
          message = String
                  .format(I18n.getCaption("deprecated.conf.parameter"), oldKey, newKey, oldValue);
        } else {
          String newValue = ConfigurationProperties.getProperty(newKey);
          message = String
                  .format(I18n.getCaption("replace.conf.parameter"), oldKey, newKey, newValue);
        }
        function.accept(new DeprecatedParameter(oldKey, message));
      }
    }
  }

  /**
   * Reports each warned key present in the configuration, with the map's value passed to the
   * caption along with the key.
   */
  private static void computeWarningProperties(Consumer<DeprecatedParameter> function) {
    DeprecatedProperties.warningProperties().entrySet()
            .stream()
            .filter(entry -> ConfigurationProperties.containsKey(entry.getKey()))
            .map(entry -> new DeprecatedParameter(entry.getKey(),
                    I18n.getCaption("warning.conf.parameter", entry.getKey(), entry.getValue())))
            .forEach(function);
  }

  private static void computeMigratedProperties(Consumer<DeprecatedParameter> function) {
    DeprecatedProperties.migratedProperties().entrySet()
            .stream()
            .filter(entry -> ConfigurationProperties.containsKey(entry.getKey()))
            .map(entry -> new DeprecatedParameter(entry.getKey(),
                    I18n.getCaption("migrated.conf.parameter", entry.getKey(), entry.getValue())))
            .forEach(function);
  }

  /**
   * Same shape as the warning and migrated checks, but with the removal caption.
   */
  private static void computeRemovedProperties(Consumer<DeprecatedParameter> function) {
    DeprecatedProperties.removedProperties().entrySet()
            .stream()
            .filter(entry -> ConfigurationProperties.containsKey(entry.getKey()))
            .map(entry -> new DeprecatedParameter(entry.getKey(),
                    I18n.getCaption("removed.conf.parameter", entry.getKey(), entry.getValue())))
            .forEach(function);
  }

  /**
   * Flags every configured key that is neither a known option nor a deprecated property.
   */
  private static void computeUnknownProperties(Consumer<DeprecatedParameter> function) {
    ConfigurationProperties.stringPropertyNames()
            .stream()
            .filter(key -> !ConfOptions.keyExists(key))
            .filter(key -> !DeprecatedProperties.isPropertyDeprecated(key))
            .map(key -> new DeprecatedParameter(key,
                    String.format(I18n.getCaption("unknown.conf.parameter"), key)))
            .forEach(function);
  }

  /**
   * Immutable pair of a property key and its localized message; toString gives the message alone.
   */
  public static class DeprecatedParameter {

    private final String property;
    private final String message;

    public DeprecatedParameter(String property, String message) {
      this.property = property;
      this.message = message;
    }

    public String property() {
      return property;
    }
    public String message() {
      return message;
    }

    @Override
    public String toString() {
      return message();
    }
  }

}
