package com.solteno.model;

/**
 * startFee, priceKm and waitTimeHour are public fields that also have getters and setters, while
 * idTariff, tariffName and isDefault are private and have setters only.
 */
public class Tariff {
    /**
     * Public, so callers can also write these fields directly without going through the setters.
     */
    public double startFee;
    public double priceKm;
    public double waitTimeHour;

    private int idTariff;
    private String tariffName;
    private boolean isDefault;

    public void setIdTariff(int idTariff) {
        this.idTariff = idTariff;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public double getPriceKm() {
        return priceKm;
    }

    public void setPriceKm(double priceKm) {
        this.priceKm = priceKm;
    }

    public double getStartFee() {
        return startFee;
    }

    public void setStartFee(double startFee) {
        this.startFee = startFee;
    }

    public double getWaitTimeHour() {
        return waitTimeHour;
    }

    public void setWaitTimeHour(double waitTimeHour) {
        this.waitTimeHour = waitTimeHour;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
