/*
 * Builds the request that places a taxi order and turns the server's reply into an
 * AddTargetResponse. Callers fill it through setters, nearly all returning this for chaining, with
 * pickup and destination, passenger counts, forty numbered boolean flags, booking time, remark,
 * payment data and either device or account credentials. toJson writes every value under its tag
 * and picks the credential block from the anonymous flag. It then passes the object through
 * HelperMethods.mangleJSONWithEkstraCredentials with the stored Context. getType reports the
 * command name, which setEnableAnonymousOrders switches, and the two parse methods wrap the reply.
 */
package com.solteno.requests;

import android.content.Context;
import android.util.Log;

import com.solteno.model.HelperMethods;
import com.solteno.model.RijndaelHelper;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one order; nothing is reset after toJson, so a reused instance sends its
 * earlier values again unless they are overwritten.
 */
public class AddTarget implements TaxiMessage {

  /**
   * Log tag used only by the two parse methods.
   */
  private static final String TAG = "AddTarget";
  private static final String mAddressTag = "address";
  private static final String mLatTag = "lat";
  private static final String mLonTag = "lon";
  private static final String mNumberOfPeopleTag = "numb_of_people";
  private static final String mNumberOfKidsTag = "numb_of_kids";
  /**
   * Keys type1 to type20 are written by toJson from the boolean fields of the same number, each
   * false unless its setter was called.
   */
  private static final String mType1 = "type1";
  private static final String mType2 = "type2";
  private static final String mType3 = "type3";
  private static final String mType4 = "type4";
  private static final String mType5 = "type5";
  private static final String mType6 = "type6";
  private static final String mType7 = "type7";
  private static final String mType8 = "type8";
  private static final String mType9 = "type9";
  private static final String mType10 = "type10";
  private static final String mType11 = "type11";
  private static final String mType12 = "type12";
  private static final String mType13 = "type13";
  private static final String mType14 = "type14";
  private static final String mType15 = "type15";
  private static final String mType16 = "type16";
  private static final String mType17 = "type17";
  private static final String mType18 = "type18";
  private static final String mType19 = "type19";
  private static final String mType20 = "type20";
  /**
   * Vehicle keys pair with the typeNVehicle fields, which are set through setTypeVehicleN (the
   * number comes last in the setter name).
   */
  private static final String mType1Vehicle = "type1Vehicle";
  private static final String mType2Vehicle = "type2Vehicle";
  private static final String mType3Vehicle = "type3Vehicle";
  private static final String mType4Vehicle = "type4Vehicle";
  private static final String mType5Vehicle = "type5Vehicle";
  private static final String mType6Vehicle = "type6Vehicle";
  private static final String mType7Vehicle = "type7Vehicle";
  private static final String mType8Vehicle = "type8Vehicle";
  private static final String mType9Vehicle = "type9Vehicle";
  private static final String mType10Vehicle = "type10Vehicle";
  private static final String mType11Vehicle = "type11Vehicle";
  private static final String mType12Vehicle = "type12Vehicle";
  private static final String mType13Vehicle = "type13Vehicle";
  private static final String mType14Vehicle = "type14Vehicle";
  private static final String mType15Vehicle = "type15Vehicle";
  private static final String mType16Vehicle = "type16Vehicle";
  private static final String mType17Vehicle = "type17Vehicle";
  private static final String mType18Vehicle = "type18Vehicle";
  private static final String mType19Vehicle = "type19Vehicle";
  private static final String mType20Vehicle = "type20Vehicle";
  private static final String mBookAtTimeTag = "bookattime";
  private static final String mRemarkTag = "remark";
  private static final String mPreorderTag = "preorder";
  private static final String mDestinationAddressTag = "destinationAddress";
  private static final String mDestinationLatTag = "destinationLat";
  private static final String mDestinationLonTag = "destinationLon";
  private static final String mImeiTag = "imei";
  private static final String mEmailTag = "email";
  private static final String mPasswordTag = "password";
  private static final String mForceOrderOnUnitIdTag = "forceOrderOnUnitId";
  /**
   * Static and shared by all instances: a 24-hour clock with zero-padded fields, and a fixed
   * English locale so the text does not follow the device locale.
   */
  private static final Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
  /**
   * Written only for non-anonymous requests, and only when company orders are enabled.
   */
  private static final String cmpOrderTag = "order";
  /**
   * Command name returned by getType; only setEnableAnonymousOrders changes it.
   */
  private String mType = "InsertTarget";
  /**
   * The defaults make all three payment keys appear in every request, even if no payment setter
   * was called.
   */
  private String mPaymentType = "CASH";
  private String mPaymentCardType =  "";
  private String mPaymentCardMask = "";

  private String address;
  private double lat;
  private double lon;
  private int numberOfPeople;
  private int numberOfKids;
  private boolean type1;
  private boolean type2;
  private boolean type3;
  private boolean type4;
  private boolean type5;
  private boolean type6;
  private boolean type7;
  private boolean type8;
  private boolean type9;
  private boolean type10;
  private boolean type11;
  private boolean type12;
  private boolean type13;
  private boolean type14;
  private boolean type15;
  private boolean type16;
  private boolean type17;
  private boolean type18;
  private boolean type19;
  private boolean type20;

  private boolean type1Vehicle;
  private boolean type2Vehicle;
  private boolean type3Vehicle;
  private boolean type4Vehicle;
  private boolean type5Vehicle;
  private boolean type6Vehicle;
  private boolean type7Vehicle;
  private boolean type8Vehicle;
  private boolean type9Vehicle;
  private boolean type10Vehicle;
  private boolean type11Vehicle;
  private boolean type12Vehicle;
  private boolean type13Vehicle;
  private boolean type14Vehicle;
  private boolean type15Vehicle;
  private boolean type16Vehicle;
  private boolean type17Vehicle;
  private boolean type18Vehicle;
  private boolean type19Vehicle;
  private boolean type20Vehicle;

  private String remark;
  private boolean preorder;
  /**
   * Must be set before toJson, because formatting a null Date through Format.format throws
   * IllegalArgumentException.
   */
  private Date bookAtTime;
  private String destinationAddress;
  private double destinationLat;
  private double destinationLon;
  private String email;
  private String password;
  /**
   * Kept only so toJson can hand it to HelperMethods.mangleJSONWithEkstraCredentials.
   */
  private Context _ctx;
  /**
   * Boxed Booleans that toJson unboxes, so their setters must not receive null.
   */
  private Boolean enableAnonymousOrders = false;
  private Boolean enableCompanyOrders = false;
  /**
   * Sent only in anonymous mode, in place of email and password.
   */
  private String imei = "";
  private boolean companyOrder;

  /**
   * Null by default and set only by setUnitId; toJson sends it only when it is non-empty.
   */
  private String forceOrderOnUnitId;

  public AddTarget(final Context ctx){
    _ctx = ctx;
  }

  /**
   * Keeps the flag and the command name in step: true gives InsertTargetAnonymous, false gives
   * InsertTarget. A null argument throws NullPointerException at the negation, after both fields
   * have already been assigned.
   */
  public AddTarget setEnableAnonymousOrders(final Boolean pEnable)
  {
    this.enableAnonymousOrders = pEnable;
    this.mType = "InsertTargetAnonymous";
    if (!pEnable)
      this.mType = "InsertTarget";
    return this;
  }

  /**
   * Has effect only while anonymous orders are off, since toJson checks it inside the
   * non-anonymous branch.
   */
  public AddTarget setEnableCompanyOrders(final Boolean pEnable)
  {
    this.enableCompanyOrders = pEnable;
    return this;
  }

  /**
   * Sent under "order" only when company orders are enabled and anonymous mode is off.
   */
  public AddTarget setCompanyOrder(final boolean pCompanyOrder)
  {
    this.companyOrder = pCompanyOrder;
    return this;
  }

  public AddTarget setImei(final String pImei)
  {
    this.imei = pImei;
    return this;
  }

  public String getAddress() {
    return address;
  }

  public AddTarget setAddress(String address) {
    this.address = address;
    return this;
  }

  public double getLat() {
    return lat;
  }

  /**
   * Rounds to six decimals via Math.round on the value scaled by a million. For example,
   * 55.67612345 becomes 55676123.45, rounds to 55676123, and ends as 55.676123. Halves round
   * upward.
   */
  public AddTarget setLat(double lat) {
    this.lat = Math.round(lat * 1000000) / 1000000.0;
    return this;
  }

  public double getLon() {
    return lon;
  }

  /**
   * Same six-decimal rounding as setLat.
   */
  public AddTarget setLon(double lon) {
    this.lon = Math.round(lon * 1000000) / 1000000.0;
    return this;
  }

  public String getDestinationAddress() {
    return this.destinationAddress;
  }

  public AddTarget setDestinationAddress(String destinationAddress) {
    this.destinationAddress = destinationAddress;
    return this;
  }

  public double getDestinationLat() {
    return destinationLat;
  }

  public AddTarget setDestinationLat(double destinationLat) {
    // Destination coordinates use the same six-decimal rounding as the pickup ones.
    this.destinationLat = Math.round(destinationLat * 1000000) / 1000000.0;
    return this;
  }

  public double getDestinationLon() {
    return destinationLon;
  }

  public AddTarget setDestinationLon(double destinationLon) {
    this.destinationLon = Math.round(destinationLon * 1000000) / 1000000.0;
    return this;
  }

  public AddTarget setNumberOfPeople(int numberOfPeople) {
    this.numberOfPeople = numberOfPeople;
    return this;
  }

  public AddTarget setNumberOfKids(int numberOfKids) {
    this.numberOfKids = numberOfKids;
    return this;
  }

  public AddTarget setType1(boolean state) {
    this.type1 = state;
    return this;
  }

  public AddTarget setType2(boolean state) {
    this.type2 = state;
    return this;
  }

  public AddTarget setType3(boolean state) {
    this.type3 = state;
    return this;
  }

  public AddTarget setType4(boolean state) {
    this.type4 = state;
    return this;
  }

  public AddTarget setType5(boolean state) {
    this.type5 = state;
    return this;
  }

  public AddTarget setType6(boolean state) {
    this.type6 = state;
    return this;
  }

  public AddTarget setType7(boolean state) {
    this.type7 = state;
    return this;
  }

  public AddTarget setType8(boolean state) {
    this.type8 = state;
    return this;
  }

  public AddTarget setType9(boolean state) {
    this.type9 = state;
    return this;
  }

  public AddTarget setType10(boolean state) {
    this.type10 = state;
    return this;
  }

  public AddTarget setType11(boolean state) {
    this.type11 = state;
    return this;
  }

  public AddTarget setType12(boolean state) {
    this.type12 = state;
    return this;
  }

  public AddTarget setType13(boolean state) {
    this.type13 = state;
    return this;
  }

  public AddTarget setType14(boolean state) {
    this.type14 = state;
    return this;
  }

  public AddTarget setType15(boolean state) {
    this.type15 = state;
    return this;
  }

  public AddTarget setType16(boolean state) {
    this.type16 = state;
    return this;
  }

  public AddTarget setType17(boolean state) {
    this.type17 = state;
    return this;
  }

  public AddTarget setType18(boolean state) {
    this.type18 = state;
    return this;
  }

  public AddTarget setType19(boolean state) {
    this.type19 = state;
    return this;
  }

  public AddTarget setType20(boolean state) {
    this.type20 = state;
    return this;
  }

  public AddTarget setTypeVehicle1(boolean state) {
    this.type1Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle2(boolean state) {
    this.type2Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle3(boolean state) {
    this.type3Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle4(boolean state) {
    this.type4Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle5(boolean state) {
    this.type5Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle6(boolean state) {
    this.type6Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle7(boolean state) {
    this.type7Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle8(boolean state) {
    this.type8Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle9(boolean state) {
    this.type9Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle10(boolean state) {
    this.type10Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle11(boolean state) {
    this.type11Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle12(boolean state) {
    this.type12Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle13(boolean state) {
    this.type13Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle14(boolean state) {
    this.type14Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle15(boolean state) {
    this.type15Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle16(boolean state) {
    this.type16Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle17(boolean state) {
    this.type17Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle18(boolean state) {
    this.type18Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle19(boolean state) {
    this.type19Vehicle = state;
    return this;
  }

  public AddTarget setTypeVehicle20(boolean state) {
    this.type20Vehicle = state;
    return this;
  }

  /**
   * Stores the reference as given; toJson fails if this is never set.
   */
  public AddTarget setBookAtTime(Date bookAtTime) {
    this.bookAtTime = bookAtTime;
    return this;
  }

  public String getRemark() {
    return this.remark;
  }

  public AddTarget setRemark(String remark) {
    this.remark = remark;
    return this;
  }

  public AddTarget setPreorder(boolean pre) {
    this.preorder = pre;
    return this;
  }

  public String getEmail() {
    return email;
  }

  /**
   * Sent only when anonymous mode is off, either plain or through RijndaelHelper.Encrypt,
   * depending on AppSettings.
   */
  public AddTarget setEmail(String email) {
    this.email = email;
    return this;
  }

  public String getPassword() {
    return this.password;
  }

  /**
   * Handled like the email: omitted in anonymous mode, otherwise plain or passed through
   * RijndaelHelper.Encrypt.
   */
  public AddTarget setPassword(String password) {
    this.password = password;
    return this;
  }

  /**
   * Replaces the default CASH; card type and mask are set separately and keep their empty defaults
   * otherwise.
   */
  public AddTarget setPaymentType(String pPaymentType)
  {
    this.mPaymentType = pPaymentType;
    return this;
  }
  public AddTarget setPaymentCardType(String pPaymentCardType)
  {
    this.mPaymentCardType = pPaymentCardType;
    return this;
  }
  public AddTarget setPaymentCardMask(String pPaymentCardMask)
  {
    this.mPaymentCardMask = pPaymentCardMask;
    return this;
  }

  /**
   * loggedIn is ignored; the name depends only on the last setEnableAnonymousOrders call.
   */
  @Override
  public String getType(boolean loggedIn) {
    return this.mType;
  }

  @Override
  public String toJson() throws JSONException {
    // Builds a fresh object on each call from the current field values, so calling it twice with
    // no setter in between gives the same content before the final helper step.
    JSONObject json = new JSONObject();

    // JSONObject.put with a null value removes the key, so a null address, remark or destination
    // address is left out rather than sent as null. A NaN coordinate makes put throw
    // JSONException.
    json.put(AddTarget.mAddressTag, this.address);
    json.put(AddTarget.mLatTag, this.lat);
    json.put(AddTarget.mLonTag, this.lon);
    json.put(AddTarget.mNumberOfPeopleTag, this.numberOfPeople);
    json.put(AddTarget.mNumberOfKidsTag, this.numberOfKids);

    json.put(AddTarget.mType1, this.type1);
    json.put(AddTarget.mType2, this.type2);
    json.put(AddTarget.mType3, this.type3);
    json.put(AddTarget.mType4, this.type4);
    json.put(AddTarget.mType5, this.type5);
    json.put(AddTarget.mType6, this.type6);
    json.put(AddTarget.mType7, this.type7);
    json.put(AddTarget.mType8, this.type8);
    json.put(AddTarget.mType9, this.type9);
    json.put(AddTarget.mType10, this.type10);
    json.put(AddTarget.mType11, this.type11);
    json.put(AddTarget.mType12, this.type12);
    json.put(AddTarget.mType13, this.type13);
    json.put(AddTarget.mType14, this.type14);
    json.put(AddTarget.mType15, this.type15);
    json.put(AddTarget.mType16, this.type16);
    json.put(AddTarget.mType17, this.type17);
    json.put(AddTarget.mType18, this.type18);
    json.put(AddTarget.mType19, this.type19);
    json.put(AddTarget.mType20, this.type20);

    json.put(AddTarget.mType1Vehicle, this.type1Vehicle);
    json.put(AddTarget.mType2Vehicle, this.type2Vehicle);
    json.put(AddTarget.mType3Vehicle, this.type3Vehicle);
    json.put(AddTarget.mType4Vehicle, this.type4Vehicle);
    json.put(AddTarget.mType5Vehicle, this.type5Vehicle);
    json.put(AddTarget.mType6Vehicle, this.type6Vehicle);
    json.put(AddTarget.mType7Vehicle, this.type7Vehicle);
    json.put(AddTarget.mType8Vehicle, this.type8Vehicle);
    json.put(AddTarget.mType9Vehicle, this.type9Vehicle);
    json.put(AddTarget.mType10Vehicle, this.type10Vehicle);
    json.put(AddTarget.mType11Vehicle, this.type11Vehicle);
    json.put(AddTarget.mType12Vehicle, this.type12Vehicle);
    json.put(AddTarget.mType13Vehicle, this.type13Vehicle);
    json.put(AddTarget.mType14Vehicle, this.type14Vehicle);
    json.put(AddTarget.mType15Vehicle, this.type15Vehicle);
    json.put(AddTarget.mType16Vehicle, this.type16Vehicle);
    json.put(AddTarget.mType17Vehicle, this.type17Vehicle);
    json.put(AddTarget.mType18Vehicle, this.type18Vehicle);
    json.put(AddTarget.mType19Vehicle, this.type19Vehicle);
    json.put(AddTarget.mType20Vehicle, this.type20Vehicle);

    // Throws if bookAtTime is null.
    json.put(AddTarget.mBookAtTimeTag, formatter.format(this.bookAtTime));
    json.put(AddTarget.mRemarkTag, this.remark);
    json.put(AddTarget.mPreorderTag, this.preorder);
    json.put(AddTarget.mDestinationAddressTag, this.destinationAddress);
    json.put(AddTarget.mDestinationLatTag, this.destinationLat);
    json.put(AddTarget.mDestinationLonTag, this.destinationLon);
    json.put("payment_type",this.mPaymentType);
    json.put("payment_card_type",this.mPaymentCardType);
    json.put("payment_card_mask",this.mPaymentCardMask);

    // Anonymous mode sends the device id instead of account credentials, and skips the company
    // order flag even when company orders are enabled.
    if (this.enableAnonymousOrders)
      json.put(AddTarget.mImeiTag, this.imei);
    else
    {
      // The encryption setting is read at every call, so a change in AppSettings applies to the
      // next serialization.
      if (AppSettings.getEnableRijndaelEncryption()) {
        json.put(AddTarget.mEmailTag, RijndaelHelper.Encrypt(this.email));
        json.put(AddTarget.mPasswordTag, RijndaelHelper.Encrypt(this.password));
      } else {
        json.put(AddTarget.mEmailTag, this.email);
        json.put(AddTarget.mPasswordTag, this.password);
      }

      if (this.enableCompanyOrders)
        json.put(AddTarget.cmpOrderTag, this.companyOrder);
    }

    // Both null and empty unit ids leave the key out.
    if(this.forceOrderOnUnitId != null && this.forceOrderOnUnitId.length() > 0)
      json.put(AddTarget.mForceOrderOnUnitIdTag,this.forceOrderOnUnitId);

    // The JSON string returned is that of the object the helper gives back.
    return HelperMethods.mangleJSONWithEkstraCredentials(json,_ctx).toString();
  }

  @Override
  public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
    // The reply is parsed before the null check below, which guards only the log line.
    AddTargetResponse response = new AddTargetResponse();
    response.fromJson(json);

    if (json != null)
      Log.d(TAG, " parseResponseFromJson: " + json.toString());

    return response;
  }

  @Override
  public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
    // Same flow as parseResponseFromJson, but the reply is passed to fromJsonArray.
    AddTargetResponse response = new AddTargetResponse();
    response.fromJsonArray(json);

    if (json != null)
      Log.d(TAG, " parseResponseFromJsonArray: " + json.toString());

    return response;
  }

  /**
   * Unlike the other setters it returns void, so it cannot end or sit inside a setter chain.
   */
  public void setUnitId(String unitId) {
    this.forceOrderOnUnitId = unitId;
  }
}
