package com.talvatia.lite.base;

/**
 * LED mode codes. They are not unique: LED_HEMOGLOBIN and LED_SENSITIVE are both 5, so one switch
 * cannot use both as case labels. They are also not declared in value order.
 */
public class LED {
	public static final int LED_SEBUM = 1;// 피지
	public static final int LED_PORE_30 = 2;// 모공
	public static final int LED_MELANIN = 4;// 멜라닌
	public static final int LED_HEMOGLOBIN = 5;// 헤모그로빈
	public static final int LED_WRINKLE = 6;// 주름

	public static final int LED_EAR_EAR = 40;// 이어
	public static final int LED_DENTAL_NL = 45;//// 치아 non polarize
	public static final int LED_1X = 0;
	public static final int LED_PORE_60 = 3;// 모공
	public static final int LED_SENSITIVE = 5;// 민감성

	public static final int LED_ACNE_SKIN = 7;// 여드름(피부) ACNE (SKIN)
	public static final int LED_ACNE = 9;// 여드름
	public static final int LED_SCALP_STATUS = 10;// 3D 두피
	public static final int LED_KERATIN = 11;// 각질
	public static final int LED_REDNESS = 12;// 홍조
	public static final int LED_HAIR_PORE = 13;// 모공(모발) // HAIR SIZE
	// <가모상태>
	public static final int LED_HAIR_THICKNESS = 14;// 굵기 // HAIR SIZE
	// THICK

	public static final int LED_HAIR_PORE_203 = 15;// 모공(모발) // HAIR SIZE
	public static final int LED_HAIR_THICKNESS_203 = 16;// 굵기(모발) // HAIR SIZE
	public static final int LED_HAIR_CUTICLE = 17;// 모표피및모소피지 // HAIR
	// CUTICLE (FOLLICLE)

	public static final int LED_EAR_NOSE = 41; // 이어
	public static final int LED_EAR_MOUSE = 42;// 이어
	
	public static final int LED_DENTAL_UV = 46; ///// 치아 UV
	public static final int LED_DENTAL_NL_UV = 47; ///// 치아 Non-polarize + UV
	
	
	
}
