package elt.nhcue.gssphd;

/**
 * Shared, process-wide session state held in static fields. Strings start as "" rather than null,
 * so reads made before anything is assigned can be compared safely without null checks.
 */
public class UserInfo {
	public static String userName = "";			/* user name*/
	public static String userPW = "";			/* user password*/
	public static String userRole = "";			/* user role(teacher, student)*/
    public static String userActivity = "";		/* user current activity*/
    public static String userBoard = "";		/* user current board*/
    
    public static String mediaName = "";	    /* media name*/
    
    public static int mediaType = 0;            /* media type(photo, voice, office)*/
    
    public static String teamRole = "";        	/* team role(leader, user)*/
    
    public static boolean myC2dm = false;       /* C2DM state*/
    
    public static boolean isMessageRoomStart = false;   /* check chat room start or not*/
    
    public static String myAuth = "";           /* C2DM authentication*/
    public static String myReg_Id = "";         /* C2DM registration id*/
    
    public static boolean isLightState = true; 	/* indoor or outdoor light state*/
    public static int selectBroad = 0;			/* selected board number*/
    public static String selectUserId = "";			/* selected user id*/
}
