/*
 * Streams event history as JSON through the Spark response; each public handler gathers EventInfo
 * lists through getEventList, narrows them, and hands them to sendEvents, which splits finished
 * and running events. Sources are either the current lists ("last_events") or per-day lists keyed
 * by a formatted date. The currentDate field is shared by every call on one instance, so a null
 * date falls back to whatever date an earlier call stored.
 */
package io.lornelix.monitor.services;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.collection.Constants;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import spark.Response;

public class EventsService {

    /**
     * Holds the last date asked for; it outlives single calls, so concurrent or later requests see
     * each other's value.
     */
    private String currentDate = "last_events";

    @VisibleForTesting
    public List<EventInfo> getEventList(String user, String date) {
        currentDate = date != null ? date : currentDate;
        List<EventInfo> all = new ArrayList<>();
        Collection<EventList> eventLists = currentDate.equalsIgnoreCase("last_events") ?
                EventList.getCurrents() :
                EventList.getEvents(date);
        eventLists.stream().forEach(list -> all.addAll(list.getList()));
        // Limited users always receive an empty list, even though the lists were gathered.
        if (WebUtils.isLimitedUser(user)) {
            all.clear();
        }
        return all;
    }

    /**
     * The time argument is parsed as a long and compared against event end times.
     */
    public String getLastEvents(String user, Response res, String time) {
        if(StringUtils.isEmpty(time)) return WebUtils.generateError("Path parameter isn't specified " +
                "at the end of this query");
        long t;
        try {
            t = Long.parseLong(time);
        } catch (NumberFormatException ex) {
            return WebUtils.generateError(ex);
        }
        // The gzip header must be set before the compressed bytes are written to the raw servlet
        // stream.
        HttpServletResponse raw = res.raw();
        res.header("Content-Encoding", "gzip");
        try (
                OutputStream os = new GZIPOutputStream(raw.getOutputStream());
                JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            // Keeps running events plus those that ended after t; with t = 1000, an event ending
            // at 900 is dropped and one ending at 1500 is kept.
            List<EventInfo> list = getEventList(user, "last_events")
                    .stream().filter(info -> info.isRunning() || info.getEndTime() > t)
                    .collect(Collectors.toList());
            sendEvents(list, json);
            // The JSON body has already been streamed, so the empty string only ends the route.
            return "";
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }
    }

    public String getEvents(String user, Response res, String date) {
        try (
                OutputStream os = WebUtils.getOutputStream(res);
                JsonGenerator json = WebUtils.buildJsonGenerator(os)) {
            // Like getEventList, a null date reads the current lists.
            List<EventInfo> list = getEventList(user, date == null ? "last_events" : date);
            sendEvents(list, json);
            return "";
        } catch (Exception ex) {
            return WebUtils.generateError(ex);
        }
    }

    public String getEventsBetween(String user, Response res, String startTime, String endTime){
        if(Cluster.getInstance().getStatus().isRestarting()) {
            return WebUtils.generateError("Cluster is initializing, please wait a moment...");
        }
        if(!NumberUtils.isParsable(startTime)) {
            return WebUtils.generateError("Parameter start_time isn't a number");
        }
        if(!NumberUtils.isParsable(endTime)) {
            return WebUtils.generateError("Parameter end_time isn't a number");
        }
        LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(startTime)),
                Constants.DEFAULT_ZONE);
        long startTimestamp = Long.parseLong(startTime);
        long endTimestamp = Long.parseLong(endTime);
        LocalDateTime end = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTimestamp),
                Constants.DEFAULT_ZONE);
        // Counts calendar days in DEFAULT_ZONE, not 24-hour spans; a start at 23:00 on day 1 and
        // an end at 01:00 on day 3 give 2.
        long nbDays = ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate());
        if(start.isAfter(end) || nbDays < 0) {
            return WebUtils.generateError("Start time should be before the end time.");
        }

        try (
                OutputStream os = WebUtils.getOutputStream(res);
                JsonGenerator json = WebUtils.buildJsonGenerator(os)
                ) {
            List<EventInfo> infos = new ArrayList<>();
            // The bound is inclusive, so the example above reads three days.
            for(int i = 0; i <= nbDays; i++) {
                String day = TimestampParser.DATE_FMT.format(start.plusDays(i));
                // Today's events come from "last_events" below, which today's dated list repeats.
                if(day.equals(EventList.computeFileName())) {
                    continue;
                }
                List<EventInfo> list = getEventList(user, day);
                infos.addAll(list);
            }
            infos.addAll(getEventList(user, "last_events"));
            // Day files cover whole days, so this trims events outside the exact millisecond
            // range.
            infos.removeIf(info -> !info.isBetween(startTimestamp, endTimestamp));
            sendEvents(infos, json);
        } catch (NumberFormatException | IOException ex) {
            return WebUtils.generateError(ex);
        }

        return "";
    }

    /**
     * Writes {"reqs": [...], "runnings": [...], "last": n}, where finished events go to reqs and
     * running ones to runnings, keeping list order within each.
     */
    private void sendEvents(List<EventInfo> events, JsonGenerator js) throws IOException {
        js.writeStartObject();
        js.writeStartArray("reqs");
        // Ends as the largest end time across both arrays, or 0 when the list is empty; end times
        // 500 and 800 give 800.
        long last = 0;
        for (EventInfo event : events) {
            if (event.isRunning()) {
                continue;
            }
            last = event.getEndTime() > last ? event.getEndTime() : last;
            sendEvent(event, js);
        }
        js.writeEnd();

        js.writeStartArray("runnings");
        for (EventInfo event : events) {
            if (!event.isRunning()) {
                continue;
            }
            last = event.getEndTime() > last ? event.getEndTime() : last;
            sendEvent(event, js);
        }
        js.writeEnd();
        js.write("last", last);
        js.writeEnd();
    }

    private void sendEvent(EventInfo event, JsonGenerator js) throws IOException {
        js.writeStartObject();
        js.write("type", event.getType().name());
        js.write("date", event.getStartTime());
        js.write("duration", event.getDuration());
        // The comment key is left out entirely rather than written as null.
        if (event.getComment() != null) {
            js.write("comment", event.getComment());
        }
        js.writeEnd();
    }
}
