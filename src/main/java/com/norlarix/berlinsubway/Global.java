package com.norlarix.berlinsubway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State shared by the screens, the adapters and DBOps for the life of the process.
 */
public class Global {

    //Logging in DBOps and Main: 1 logs
    public static int log = 0;

    //Settings, saved by DBOps.saveUserSettings
    public static String toggleVibration = "ON";
    public static String toggleToast = "ON";
    public static String toggleEnhStationSearch = "S";    //E - enhanced station search
    public static String langset = "Default";             //Default, English or Deutsch
    public static String language = "";
    public static int tooltip = 1;
    public static int maxtips = 18;                       //six hints, three rounds each
    public static String ignoreSunset = "";

    //Source and destination stations
    public static String spinner = "";                    //S - source, D - destination
    public static String sname = "", sstn = "", slat = "", slon = "", szone = "", sx = "", sy = "";
    public static String dname = "", dstn = "", dlat = "", dlon = "", dzone = "", dx = "", dy = "";
    public static List<String> sline = new ArrayList<String>();
    public static List<String> dline = new ArrayList<String>();
    public static int sspinnerpos = 0, dspinnerpos = 0;
    public static ArrayList<String> stations = new ArrayList<String>();
    public static String nearbystation = "";
    public static double lastKnownLat = 0, lastKnownLon = 0;

    //Route search
    public static String sortByStops = "Y";
    public static String sortByChanges = "N";
    public static int limit = 10;
    public static String counter = "";
    public static List<String> routesLines = new ArrayList<String>();
    public static List<String> routesLinesExcl = new ArrayList<String>();

    //Line filters
    public static ArrayList<HashMap<String, String>> lineinclusion = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> linefiltration = new ArrayList<HashMap<String, String>>();
    public static List<String> linesAll = new ArrayList<String>();
    public static List<String> linesExcluded = new ArrayList<String>();
    public static String FilterLineCallingActivity = "";
    public static String SpAdapterCallingActivity = "";
    public static String toastFilterOnce = "";

    //Line and station details
    public static String line = "";
    public static String linenam = "", linebranch = "";
    public static String lineDetailsCallingActivity = "";
    public static String ascdesc = "";
    public static String stnrf = "", stnrt = "", stnrfnam = "", stnrtnam = "";
    public static HashMap<String, String> linemap = new HashMap<String, String>();
    public static ArrayList<HashMap<String, String>> stnlineslist = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> vialist = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> linenames = new ArrayList<HashMap<String, String>>();
    public static String station = "";
    public static HashMap<String, String> stationMap;     //null until a station is tapped

    //Service screen: settings or terms
    public static String webservice = "";
}
