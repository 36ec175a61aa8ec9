/*
 * Decodes a 15-character device serial into company, product, model, model type, production date
 * and a numeric serial, and carries certification, version and update details alongside it. Each
 * constructor passes the serial to parseSericalInfo, which slices fixed character positions and
 * hands each slice to a parse* helper. parseModel also sets mModelType as a side effect.
 * toJSONObject writes the raw serial and the extra fields under Key names that the JSONObject
 * constructor reads back, so decoded fields are rebuilt from the serial rather than stored.
 */
package com.talvatia.lite.base;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

public class DeviceInfo {
  /**
   * Set only by parseModel; FULL is the default and also the result for unrecognised model codes.
   */
  public enum ModelType {
    SKIN ,
    HAIR ,
    HAIR2 ,
    HAIR3 ,
    FULL ,
    
  }
  
  private String mCompany        = null;
  private String mProduct        = null;
  private String mModel               = null;
  
  private Date   mProductDate         = null;
  private int    mSerial              = -1;
  private String mCheckStr            = null;
  
  private int    mCertificationState  = -1;

  /**
   * Same fifteen zeros that parseSericalInfo substitutes for an empty or INVALID_INDEX serial, and
   * what toJSONObject writes when no serial was parsed.
   */
  private String mOrgSerialNumber = "000000000000000";
  
  private int    mVersion             = -1;
  private boolean mIsNeedUpdate       = false;
  private String  mDownloadURL        = null;
  
  private boolean mIsUnknownDevice    = false;
  private ModelType mModelType   = ModelType.FULL;
  private boolean mIsUseSkin          = false;
  private boolean mIsUseHair2         = false;
  private boolean mIsUseHair3         = false;
  
  /**
   * Values stored in mCertificationState; Unknown (-1) is both the field default and what the
   * one-argument constructor passes.
   */
  public class CertificationState{
      public static final int Unknown = -1;
      public static final int CertificationFailed = 0;
      public static final int CertificationComplete = 1;
  }
  
  /**
   * Keys shared by toJSONObject and the JSONObject constructor, so renaming one breaks the round
   * trip.
   */
  public class Key{
    public static final String SERAIL = "Serial";
    public static final String CERTIFICATION = "Cer";
    public static final String VERSION = "Ver";
    public static final String NEED_UPDATE = "Update";
    public static final String DOWNURL = "DownURL";
  }
  
  public DeviceInfo(String serial)
  {
    // Passes version 0, not the field default of -1.
    this(serial, CertificationState.Unknown, 0);
  }
  public DeviceInfo(String serial, int state, int version)
  {
    // A serial shorter than 15 characters returns before any parsing and leaves every field at its
    // default; the check also keeps substring(9, 14) in range.
    if(TextUtils.isEmpty(serial) || serial.length() < 15) return;
    
    this.parseSericalInfo(serial);
    this.setCertificationState(state);
    this.setVersion(version);
  }
  public DeviceInfo(JSONObject object)
  {
    if(object == null) return;
    try{
      // getString throws when the Serial key is missing, and the catch leaves the defaults. There
      // is no length check here, so a serial shorter than 14 characters throws inside slicing
      // after the raw serial and unknown flag were set. Optional keys are read only when has()
      // finds them.
      String serial = object.getString(Key.SERAIL);
      if(serial == null) return;
      
      this.parseSericalInfo(serial);
      
      if(object.has(Key.CERTIFICATION)) 
          this.setCertificationState(object.getInt(Key.CERTIFICATION));
      if(object.has(Key.VERSION)) 
          this.setVersion(object.getInt(Key.VERSION));
      if(object.has(Key.NEED_UPDATE)) 
          this.setNeedUpdate(object.getBoolean(Key.NEED_UPDATE));
      if(object.has(Key.DOWNURL)) 
          this.setDownloadURL(object.getString(Key.DOWNURL));
      
    }catch(Exception ex){
        ex.printStackTrace();
    }
  }
  
  /**
   * Layout: characters 0–1 company, 2 product, 3 model, 4–8 date and 9–13 serial number; character
   * 14 is never read. An empty or INVALID_INDEX serial becomes all zeros, whose company code "00"
   * marks the device unknown a second time.
   */
  private void parseSericalInfo(String serial){
    String str = serial;
    if(TextUtils.isEmpty(serial) || serial.equals("INVALID_INDEX"))
    {
        str = "000000000000000";
        this.setUnknownDevice(true);
    }else
    {
        this.setUnknownDevice(false);
    }
    // Stored before slicing, so toJSONObject still writes it if a later step throws.
    this.setOrgSerialNumber(str);
    
    this.mCompany    = this.parseCompany(str.substring(0, 2));
    this.mProduct     = this.parseProductName(str.substring(2, 3));
    this.mModel           = this.parseModel(str.substring(3, 4));
    this.mProductDate = this.parseProductDate(str.substring(4, 9));
    this.mSerial      = this.parseSerialNumber(str.substring(9, 14));
    
    Log.v("PARSE", "mCompany : "+mCompany+", str : "+str.substring(0, 2));
    Log.v("PARSE", "mProduct : "+mProduct+", str : "+str.substring(2, 3));
    Log.v("PARSE", "mModel : "+mModel+", str : "+str.substring(3, 4));
    Log.v("PARSE", "mProductDate : "+mProductDate+", str : "+str.substring(4, 9));
    Log.v("PARSE", "mSerial : "+mSerial+", str : "+str.substring(9, 14));
    
  }
  /**
   * Matches two-character codes case-insensitively. An unlisted code returns an empty string
   * rather than null, and "00" also flags the device as unknown.
   */
  private String parseCompany(String str){
    if(TextUtils.isEmpty(str) || str.length() < 2)  return null;
    if("a1".equalsIgnoreCase(str))        return "ACME(International)";
    else if("b1".equalsIgnoreCase(str))   return "BRAND ALPHA";
    else if("c1".equalsIgnoreCase(str))   return "BRAND BETA";
    else if("d1".equalsIgnoreCase(str))   return "BRAND GAMMA";
    else if("e1".equalsIgnoreCase(str))   return "BRAND DELTA";
    else if("f1".equalsIgnoreCase(str))   return "BRAND EPSILON";
    else if("g1".equalsIgnoreCase(str))   return "BRAND ZETA";
    else if("h1".equalsIgnoreCase(str))   return "BRAND ETA";
    else if("i1".equalsIgnoreCase(str))   return "BRAND THETA";
    else if("a2".equalsIgnoreCase(str))   return "ACME(Domestic)";
    else if("b2".equalsIgnoreCase(str))   return "BRAND IOTA";
    else if("c2".equalsIgnoreCase(str))   return "BRAND KAPPA";
    else if("d2".equalsIgnoreCase(str))   return "BRAND LAMBDA";
    else if("e2".equalsIgnoreCase(str))   return "BRAND MU";
    else if("f2".equalsIgnoreCase(str))   return "BRAND NU";
    else if("g2".equalsIgnoreCase(str))   return "BRAND XI";
    else if("00".equalsIgnoreCase(str)){
        this.setUnknownDevice(true);
        return "UNKNOWN";
    }else return "";
  }
  
  /**
   * Case-sensitive single uppercase letter; any other character gives "UNKNOWN".
   */
  private String parseProductName(String str){
    if(TextUtils.isEmpty(str)) return null;
    if("A".equals(str))      {
        return "APM";
    }else if("B".equals(str)){ 
        return "ASNII";}
    else if("C".equals(str)){ 
      return "APSII";}
    else if("D".equals(str)){ 
      return "ASL";}
    else if("E".equals(str)){ 
      return "ASI";}
    else if("F".equals(str)){ 
      return "API";}
    else if("G".equals(str)){ 
      return "ASW";}
    else if("H".equals(str)){ 
      return "ASG";}
    else if("I".equals(str)){ 
      return "AMC";}
    else return "UNKNOWN";
  }
  private String parseModel(String str){
    if(TextUtils.isEmpty(str)) return null;
    // Reset first so a type from an earlier parse can't survive; codes D, G, K and L return a name
    // but keep FULL.
    mModelType = ModelType.FULL;
    if("A".equals(str))      {
      mModelType = ModelType.SKIN;
      return "100";}
    else if("B".equals(str)){ 
      mModelType = ModelType.HAIR2;
      return "200";}
    else if("C".equals(str)){ 
      mModelType = ModelType.HAIR;
      return "200F";}
    else if("D".equals(str)){ 
      return "201";}
    else if("E".equals(str)){ 
      mModelType = ModelType.HAIR2;
      return "202";}
    else if("F".equals(str)){ 
      mModelType = ModelType.HAIR3;
      return "203";}
    else if("G".equals(str)){ 
      return "204";}
    else if("H".equals(str)){ 
      mModelType = ModelType.HAIR;
      return "223";}
    else if("I".equals(str)){ 
      mModelType = ModelType.HAIR2;
      return "224";}
    else if("J".equals(str)){ 
      mModelType = ModelType.HAIR3;
      return "234";}
    else if("K".equals(str)){ 
      return "300";}
    else if("L".equals(str)){ 
      return "300F";}
    else{
      mModelType = ModelType.FULL;
      return "UNKNOWN";
    }
  }
  
  public ModelType getModelType(){
    return mModelType;
  }
  /**
   * Reads five letters: year tens, year ones, month, day tens and day ones. It starts from the
   * current date, so the time of day keeps its current values.
   */
  private Date parseProductDate(String str){
    if(TextUtils.isEmpty(str) || str.length() < 5)  return null;
    Date date = new Date();
    // day 1 first, so that setting the year and month can't roll into the next month
    date.setDate(1);
    int base = 2000;
    String temp = str.substring(0,1);
    if("A".equals(temp))       base += 10;
    else if("B".equals(temp))  base += 20;
    else if("C".equals(temp))  base += 30;
    else if("D".equals(temp))  base += 40;
    else if("E".equals(temp))  base += 50;
    else if("F".equals(temp))  base += 60;
    else if("G".equals(temp))  base += 70;
    else if("H".equals(temp))  base += 80;
    else if("I".equals(temp))  base += 90;
    else base += 00;
    
    temp = str.substring(1,2);
    if("A".equals(temp))       base += 1;
    else if("B".equals(temp))  base += 2;
    else if("C".equals(temp))  base += 3;
    else if("D".equals(temp))  base += 4;
    else if("E".equals(temp))  base += 5;
    else if("F".equals(temp))  base += 6;
    else if("G".equals(temp))  base += 7;
    else if("H".equals(temp))  base += 8;
    else if("I".equals(temp))  base += 9;
    else base += 0;
    // Date.setYear expects the year minus 1900
    date.setYear(base - 1900);
    
    temp = str.substring(2,3);
    // Letters A–L give months 0–11; any other character leaves the current month from new Date().
    if("A".equals(temp))      date.setMonth(0);
    else if("B".equals(temp)) date.setMonth(1);
    else if("C".equals(temp)) date.setMonth(2);
    else if("D".equals(temp)) date.setMonth(3);
    else if("E".equals(temp)) date.setMonth(4);
    else if("F".equals(temp)) date.setMonth(5);
    else if("G".equals(temp)) date.setMonth(6);
    else if("H".equals(temp)) date.setMonth(7);
    else if("I".equals(temp)) date.setMonth(8);
    else if("J".equals(temp)) date.setMonth(9);
    else if("K".equals(temp)) date.setMonth(10);
    else if("L".equals(temp)) date.setMonth(11);
    
    base = 0;
    temp = str.substring(3,4);
    // Only A–C are valid for the day tens, so day values run 0–39; for example, "B" then "C" gives
    // 20 + 3 = 23.
    if("A".equals(temp))       base += 10;
    else if("B".equals(temp))  base += 20;
    else if("C".equals(temp))  base += 30;
    else base += 0;
    
    temp = str.substring(4,5);
    if("A".equals(temp))       base += 1;
    else if("B".equals(temp))  base += 2;
    else if("C".equals(temp))  base += 3;
    else if("D".equals(temp))  base += 4;
    else if("E".equals(temp))  base += 5;
    else if("F".equals(temp))  base += 6;
    else if("G".equals(temp))  base += 7;
    else if("H".equals(temp))  base += 8;
    else if("I".equals(temp))  base += 9;
    else base += 0;
    // Date is lenient here: 0 becomes the last day of the previous month, and a day past the
    // month's end rolls over, so 31 in a 30-day month gives the 1st of the next month.
    date.setDate(base);
    
    return date;
  }
  
  /**
   * Needs exactly five digits in practice; "00042" gives 42, and any non-digit gives -1, the same
   * as the field default.
   */
  private int parseSerialNumber(String str){
    if(TextUtils.isEmpty(str) || !TextUtils.isDigitsOnly(str) || str.length() < 5)  return -1;
    
    return Integer.parseInt(str);
  }
  
  
  /**
   * Only emptiness is checked, so any non-empty string passes.
   */
  public boolean checkValidSerialNumber(String str){
    if(TextUtils.isEmpty(str)) return false;
    
    return true;
  }
  
  @Override
  public String toString() {
    return this.toJSONObject().toString();
  }
  /**
   * org.json drops a key whose value is null, so a null download URL is left out and the
   * constructor's has() check skips it on reload.
   */
  public JSONObject toJSONObject()
  {
    JSONObject object = new JSONObject();
    try{
      object.put(Key.SERAIL, this.getOrgSerialNumber());
      object.put(Key.CERTIFICATION, this.getCertificationState());
      object.put(Key.VERSION, this.getVersion());
      object.put(Key.NEED_UPDATE, this.isNeedUpdate());
      object.put(Key.DOWNURL, this.getDownloadURL());
      
    }catch(Exception ex){
        ex.printStackTrace();
    }
    return object;
  }
  
  public String getCompany() {
    return mCompany;
  }
  public String getProduct() {
    return mProduct;
  }
  public String getModel() {
    return mModel;
  }
  public Date getProductDate() {
    return mProductDate;
  }
  public int getSerial() {
    return mSerial;
  }
  public String getCheckStr() {
    return mCheckStr;
  }
  public int getCertificationState() {
    return mCertificationState;
  }
  public void setCertificationState(int certificationState) {
    this.mCertificationState = certificationState;
  }
  public String getOrgSerialNumber() {
    return mOrgSerialNumber;
  }
  
  public void setOrgSerialNumber(String mOrgSerialNumber) {
    this.mOrgSerialNumber = mOrgSerialNumber;
  }
  public int getVersion() {
    return mVersion;
  }

  public void setVersion(int mVersion) {
    this.mVersion = mVersion;
  }
  public boolean isUnknownDevice() {
    return mIsUnknownDevice;
  }
  public void setUnknownDevice(boolean mIsUnknownDevice) {
    this.mIsUnknownDevice = mIsUnknownDevice;
  }
  public boolean isNeedUpdate() {
    return mIsNeedUpdate;
  }
  public void setNeedUpdate(boolean mIsNeedUpdate) {
    this.mIsNeedUpdate = mIsNeedUpdate;
  }
  public String getDownloadURL() {
    return mDownloadURL;
  }
  public void setDownloadURL(String mDownloadURL) {
    this.mDownloadURL = mDownloadURL;
  }
  
  
  
  
}
