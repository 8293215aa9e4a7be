/*
 * Serves three admin requests: re-initializing the cluster, reporting license expiration and
 * activating a new license. Each public handler first refuses limited users with
 * WebUtils.generateError. On the normal path it then writes its reply with a JsonGenerator into a
 * StringWriter, closes the generator and returns the writer's text. The cluster request goes as a
 * message to the primary node, while license work goes through Master and
 * UpdateLicenseMasterOperation.
 */
package io.lornelix.monitor.services;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.impl.NetworkHelper;
import io.lornelix.commons.license.LicenseException;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Master;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.message.ReInitCluster;
import io.lornelix.server.operation.update_license.UpdateLicenseMasterOperation;
import io.lornelix.server.operation.update_license.UpdateLicenseNodeResult;
import io.lornelix.server.operation.update_license.UpdateLicenseResult;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import spark.Request;

public class AdminService {

    @VisibleForTesting
    public Object initializeCluster(Request request, String user) {
        if (WebUtils.isLimitedUser(user)) return WebUtils.generateError("Limited user can't restart a cluster");

        // The re-init message can only go to a configured primary node, so without an address the
        // method stops with an error before building any JSON.
        Optional<String> primaryNodeAddress = ClusteringService.instance().nodeConfiguration().primaryNodeAddress().map(PrimaryNodeAddress::address);
        if(!primaryNodeAddress.isPresent()) {
            return WebUtils.generateError("Cannot send re-init-cluster request, primary node is not yet configured");
        }

        StringWriter sw = new StringWriter();
        try ( JsonGenerator builder = Json.createGenerator(sw) ) {
            // Look for parameters
            String forceSchemaReload = WebUtils.decodeOptionalString("forceSchemaReload", request, builder, "true");

            ReInitCluster reInitCluster = ReInitCluster.newBuilder()
                    .setReloadWarehouse(Boolean.parseBoolean(forceSchemaReload))
                    .build();
            NetworkHelper.sendMessage(primaryNodeAddress.get(), reInitCluster);

            builder.writeStartObject();
            builder.write("status", "success");
            builder.writeEnd();
            // Closing the generator before reading the buffer makes sure the whole JSON object has
            // reached the StringWriter.
            builder.close();
            sw.flush();

            return sw.getBuffer().toString();
        }catch(Exception ex) {
            return  WebUtils.generateError(ex);
        }
    }

    public Object getLicenseExpiration(String user) {
        if (WebUtils.isLimitedUser(user)) return WebUtils.generateError("Can't see the license expiration for a limited user");

        StringWriter sw = new StringWriter();
        try ( JsonGenerator builder = Json.createGenerator(sw) ) {
            LicenseInformations infos = Master.get().getLicenseStatus();

            builder.writeStartObject();
            // A null status means no license is installed. Otherwise the reply carries either the
            // error code name, plus expiredSince only for EXPIRED, or the validity date's
            // getTime() value. For example, an expired license gives
            // {"hasLicense":true,"error":"EXPIRED","expiredSince":...}.
            if (infos == null) {
                builder.write("hasLicense", false);
            } else {
                builder.write("hasLicense", true);
                if (infos.getError() != null) {
                    builder.write("error", infos.getError().name());
                    if (infos.getError() == LicenseException.Code.EXPIRED) {
                        builder.write("expiredSince", infos.getExpiredSince());
                    }
                } else {
                    builder.write("expiration", infos.getValidityDate().getTime());
                }
            }
            builder.writeEnd();

            builder.close();
            sw.flush();

            return sw.getBuffer().toString();
        }catch(IOException ex) {
            return  WebUtils.generateError(ex);
        }
    }

    @VisibleForTesting
    public Object activateLicense(String user, Request request) {
        if (WebUtils.isLimitedUser(user)) return WebUtils.generateError("Can't add a license for limited user");

        // Look for parameters
        String key = null;

        StringWriter sw = new StringWriter();
        try ( JsonGenerator builder = Json.createGenerator(sw) ) {

            key = WebUtils.decodeStringFromParamOrMultipart("key", request, builder);
            // With no key, the method returns early with the writer's current text, without
            // updating the license or writing the result object.
            if (key == null) return sw.getBuffer().toString();

            // The result carries an optional overall error, a persisted flag and one entry per
            // node address, which the lines below copy into the reply.
            final UpdateLicenseResult updateLicenseResult = UpdateLicenseMasterOperation.updateLicense(key);
            builder.writeStartObject();
            updateLicenseResult.errorMessage()
                    .ifPresent(errorMessage -> builder.write("error", errorMessage));
            builder.write("persisted", updateLicenseResult.isPersisted());
            writeNodes(builder, updateLicenseResult.nodeResults());
            builder.writeEnd();

            // Prepare response for client
            builder.close();
            sw.flush();

            return sw.getBuffer().toString();

        }catch(Exception ex) {
            return  WebUtils.generateError(ex);
        }
    }

    /**
     * Writes a "nodes" array with one object per map entry, in the map's iteration order. Each
     * object holds the node address plus either its error message or status "success", for example
     * {"node":"n1","status":"success"}.
     */
    private static void writeNodes(JsonGenerator jsonGenerator, Map<String, UpdateLicenseNodeResult> nodeResults) {
        jsonGenerator.writeStartArray("nodes");
        nodeResults.forEach((nodeAddress, nodeResult) -> {
            jsonGenerator.writeStartObject();
            jsonGenerator.write("node", nodeAddress);
            Optional<String> errorMessage = nodeResult.errorMessage();
            if (errorMessage.isPresent()) {
                jsonGenerator.write("error", errorMessage.get());
            } else {
                jsonGenerator.write("status", "success");
            }
            jsonGenerator.writeEnd();
        });
        jsonGenerator.writeEnd();
    }
}
