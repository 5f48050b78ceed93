/*
 * Serializable record of four text identifiers for one thermostat: a user id, the thermostat's own
 * id, a gateway and a voyager id. Each is a plain getter and setter pair with no checks and no
 * link between the fields.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * A smart-home thermostat of the resident, as GetSmartHomeInfo lists it.
 */
public class SmartHomeThermostat implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each id starts as "" so a fresh object returns no null, but the setters store whatever they
     * get, null included.
     */
    private String mUserId = "";
    public String getUserId() { return mUserId; }
    public void setUserId(String userId) { mUserId = userId; }

    private String mThermostatId = "";
    public String getThermostatId() { return mThermostatId; }
    public void setThermostatId(String thermostatId) { mThermostatId = thermostatId; }

    private String mThermostatGateway = "";
    public String getThermostatGateway() { return mThermostatGateway; }
    public void setThermostatGateway(String thermostatGateway) { mThermostatGateway = thermostatGateway; }

    private String mThermostatVoyagerId = "";
    public String getThermostatVoyagerId() { return mThermostatVoyagerId; }
    public void setThermostatVoyagerId(String thermostatVoyagerId) { mThermostatVoyagerId = thermostatVoyagerId; }

    public SmartHomeThermostat() {
        super();
    }
}
