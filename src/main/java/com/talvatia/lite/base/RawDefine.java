/*
 * Holds the app's shared constants: storage paths built from
 * Environment.getExternalStorageDirectory() when the class loads, paired test and operational
 * content endpoints, file names, and numeric codes for lens types, product groups and measurement
 * modes. A ProductGroup code picks one ProductMode subclass, and each subclass numbers its own
 * modes. ProductMode.toArray and ProductMode.toString switch on the group first, then on the mode.
 * Mode strings come either from literals or from lowercased ModeName entries.
 */
package com.talvatia.lite.base;

import android.os.Environment;

public class RawDefine {
	public static final int NOUGAT_VERSION = 23;

	public static final String BEBESCAN_LOCAL_IP  = "192.168.1.1";
	/**
	 * getMode below always returns MODE_DEFAULT, so MODE_DEF_ENG is never produced by it.
	 */
	public static final int MODE_DEFAULT = 0x00;
	public static final int MODE_DEF_ENG = 0x01;
	public static final int LED_INTERVAL = 150;
	/**
	 * This is a compile-time constant, so anything branching on it is fixed at build time; by name
	 * it pairs with the TEST and OPER URL groups below.
	 */
	public static final boolean IS_TEST_URL = true;

	/**
	 * This field is not final, so any caller can replace the array or change its elements at
	 * runtime.
	 */
	public static String[] FORDEL_LANGAUGE = {"en", "ko", "ch"};
	public static final boolean QR_MODULE_ON = true;

	public static final boolean SAVE_LOCAL_FOLDER = false;
	/**
	 * It is read once at class load and ends in a slash, so file or folder names can be appended
	 * directly.
	 */
	public static final String GALLERY_DIR = Environment.getExternalStorageDirectory() + "/DCIM/";
	public static final String BEBESCAN_DIR = "VendorLab/BebeScan/";
	/**
	 * It ends with a slash, so every subfolder below is appended without a separator; for example
	 * DB_BACKUP becomes this root followed by "backup/".
	 */
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/" + BEBESCAN_DIR;
	public static final String DB_BACKUP = ROOT_DIR + "backup/";
	public static final String TEMP_DIR = ROOT_DIR + "temp/";

	public static final String ALGO_DIR = ROOT_DIR + "algo/";

	public static final String USER_THUMBNAIL_DIR = ROOT_DIR + "CustomerProfile/"; // 고객사진 폴더 주소
	public static final String USER_IMAGE_DIR     = ROOT_DIR + "User/";    // 원본 이미지, 진단 이미지 폴더 주소
	public static final String VIEW_TAKEN_FOLDER = ROOT_DIR + "VIEW/";
	public static final String EMAIL_FOLDER		  = ROOT_DIR + "email/";
	public static final String REGI_DIR = ROOT_DIR + "CamData/";
	
	public static final String SCAN_DATA_DIR = ROOT_DIR + "Scan/";
	public static final String CONTENTS_DIR = ROOT_DIR + "content_data/";
	public static final String THUMBNAIL_DIR = ROOT_DIR + "thumb/";
	/**
	 * This temp folder sits under CONTENTS_DIR, apart from TEMP_DIR.
	 */
	public static final String CONTENTS_TEMP_DIR = CONTENTS_DIR + "temp/";
	/**
	 * The four TEST and four OPER URLs differ only in their key or upload segment; the UPDATE URLs
	 * end in a slash so a file name can be appended.
	 */
	public static final String CONTENTS_VERSION_TEST_URL = "http://update.vendor.example/api/version/TEST_APP_KEY";
	public static final String CONTENTS_INFO_TEST_URL = "http://update.vendor.example/upload/TEST_UPLOAD_ID/content_json.zip";
	public static final String CONTENTS_DOWNLOAD_TEST_URL = "http://update.vendor.example/api/download/TEST_APP_KEY";
	public static final String CONTENTS_UPDATE_TEST_URL = "http://update.vendor.example/upload/TEST_UPLOAD_ID/";

	public static final String CONTENTS_VERSION_OPER_URL = "http://update.vendor.example/api/version/OPER_APP_KEY";
	public static final String CONTENTS_INFO_OPER_URL = "http://update.vendor.example/upload/OPER_UPLOAD_ID/content_json.zip";
	public static final String CONTENTS_DOWNLOAD_OPER_URL = "http://update.vendor.example/api/download/OPER_APP_KEY";
	public static final String CONTENTS_UPDATE_OPER_URL = "http://update.vendor.example/upload/OPER_UPLOAD_ID/";

	/**
	 * This folder sits under the public DCIM tree rather than under ROOT_DIR.
	 */
	public static final String DCIM_FOLDER = Environment.getExternalStorageDirectory() + "/DCIM/Bebescan/";
	public static final String HTML_FOLDER = ROOT_DIR + "html/";

	public static final String SKIN_STYLE_FILENAME = "skin_style.txt";
	public static final String SKIN_COVER_FILENAME = "skin_cover.txt";
	public static final String HAIR_STYLE_FILENAME = "hair_style.txt";
	public static final String HAIR_COVER_FILENAME = "hair_cover.txt";
	public static final String HAIR3_COVER_FILENAME = "hair3_cover.txt";

	public static final String DETAIL_PAGE_FILENAME = "detail_page.txt";
	public static final String IMAGE_LIST_FILENAME = "image_list_page.txt";
	
	/**
	 * These three builders share one base name, so "abc" maps to TEMP_DIR plus "abc.png",
	 * "abc_diag.png" and "abc_3d.png"; a null name yields "null.png" through string concatenation.
	 */
	public static final String getOrgFile(String org_file_name){
		return TEMP_DIR + org_file_name + ".png";
	}
	public static final String getDiagFile(String org_file_name){
		return TEMP_DIR + org_file_name + "_diag.png";
	}
	public static final String get3DFile(String org_file_name){
		return TEMP_DIR + org_file_name + "_3d.png";
	}
	/**
	 * The capture names are fixed, so each new capture overwrites the file of the previous one.
	 */
	public static final String RESULT_GRAPH_CAPTURE_FILE = TEMP_DIR + "ResultGraph.png";
	public static final String HYDRATION_GRAPH_CAPTURE_FILE = TEMP_DIR + "HydrationGraph.png";

	public static final String IMAGE_MANAGEMENT_FOLDER_NAME = "ImageManagement";

	public static final String ALGO_FILE_NAME = "algo.dat";
	public static final String WHITECAL_FILE_NAME = "whitecal.png";
	/**
	 * The two ids differ (1000 and 1001), so items keyed by them do not replace each other.
	 */
	public static final int NOTI_TEMP_HUN_ID = 1000;
	public static final int NOTI_BODY_TEMP_ID = 1001;

	/**
	 * An 80 by 60 crop keeps a 4:3 ratio.
	 */
	public static final int CROP_WIDTH = 80;
	public static final int CROP_HEIGHT = 60;

	public static int getMode() {
		return RawDefine.MODE_DEFAULT;
	}

	public final static String GENDER_MALE = "gender_male";
	public final static String GENDER_FEMALE = "gender_female";

	/**
	 * Each lens code is the previous one plus one, giving SKIN 0 up to OPEN 7; LENSE_TYPE below
	 * has NONE and no OPEN, so the two sets do not map one to one.
	 */
	public final static int LENZ_SKIN = 0;
	public final static int LENZ_HAIR = LENZ_SKIN + 1;
	public final static int LENZ_DENTAL = LENZ_HAIR + 1;
	public final static int LENZ_S1 = LENZ_DENTAL + 1;
	public final static int LENZ_S2 = LENZ_S1 + 1;
	public final static int LENZ_BODY_TEMP = LENZ_S2 + 1;
	public final static int LENZ_TEMP = LENZ_BODY_TEMP + 1;
	public final static int LENZ_OPEN = LENZ_TEMP + 1;

	/**
	 * This inner class holds only constants: ASIAN is 0 and EUROPEAN is 1.
	 */
	public class SkinType{
		public static final int ASIAN = 0;
		public static final int EUROPEAN = ASIAN + 1;
	}

	/**
	 * The groups are numbered SKIN 0, HAIR2 1 and HAIR3 2; toArray builds a new array on every
	 * call, so callers may modify it, and toString returns null for any other code.
	 */
	public static class ProductGroup {
		public static final int SKIN = 0;
		public static final int HAIR2 = SKIN + 1;
		public static final int HAIR3 = HAIR2 + 1;

		public static int[] toArray() {
			return new int[]{SKIN, HAIR2, HAIR3};
		}

		public static String toString(int productGroup) {
			switch (productGroup) {
				case SKIN :
					return "skin";
				case HAIR2 :
					return "hair2";
				case HAIR3 :
					return "hair3";
				default :
					return null;
			}
		}
	}

	/**
	 * Each subclass numbers its modes from 0, so one int means different modes per group; 1 is
	 * SEBUM in Skin, SCALP_STATUS in Hair2 and HAIR_PORE_STATUS in Hair3, which is why the
	 * two-argument methods at the end need the group.
	 */
	public static class ProductMode {
		public static class Skin {
			public static final int MOISTURE = 0;
			public static final int SEBUM = MOISTURE + 1;
			public static final int PORE = SEBUM + 1;
			public static final int MELANIN = PORE + 1;
			public static final int ACNE = MELANIN + 1;
			public static final int WRINKLE = ACNE + 1;
			public static final int SENSITIVITY = WRINKLE + 1;

			public static int[] toArray() {
				return new int[] { MOISTURE, SEBUM, PORE, MELANIN, ACNE, WRINKLE, SENSITIVITY };
			}

			/**
			 * MOISTURE and SEBUM use literals, while the rest lowercase ModeName entries; PORE
			 * gives "pore" and SENSITIVITY gives "sensitivity".
			 */
			public static String toString(int productMode) {
				switch (productMode) {
					case MOISTURE :
						return "moisture";
					case SEBUM :
						return "sebum";
					case PORE :
						return ModeName.PORE.toLowerCase();
					case MELANIN :
						return ModeName.MELANIN.toLowerCase();
					case ACNE :
						return ModeName.ACNE.toLowerCase();
					case WRINKLE :
						return ModeName.WRINKLE.toLowerCase();
					case SENSITIVITY :
						return ModeName.SENSITIVITY.toLowerCase();
					default :
						return null;
				}
			}
		}

		public static class Hair2 {
			public static final int HAIR_LOSS_STATUS = 0;
			public static final int SCALP_STATUS = HAIR_LOSS_STATUS + 1;
			public static final int HAIR_DENSITY = SCALP_STATUS + 1;
			public static final int KERATIN_OF_SCALP = HAIR_DENSITY + 1;
			public static final int EXPOSURE_OF_SCALP = KERATIN_OF_SCALP + 1;
			public static final int HAIR_THICKNESS = EXPOSURE_OF_SCALP + 1;
			public static final int HAIR_PORE_STATUS = HAIR_THICKNESS + 1;

			public static int[] toArray() {
				return new int[] { HAIR_LOSS_STATUS, SCALP_STATUS, HAIR_DENSITY, KERATIN_OF_SCALP, EXPOSURE_OF_SCALP, HAIR_THICKNESS, HAIR_PORE_STATUS };
			}

			public static String toString(int productMode) {
				switch (productMode) {
					// This literal differs from ModeName.HAIR_LOSS, which would lowercase to
					// "hairloss".
					case HAIR_LOSS_STATUS :
						return "hairlossstatus";
					case SCALP_STATUS :
						// "ScalpStatus" lowercases to "scalpstatus", and the remaining Hair2 cases
						// follow the same pattern.
						return ModeName.SCALP_STATUS.toLowerCase();
					case HAIR_DENSITY :
						return ModeName.HAIR_DENSITY.toLowerCase();
					case KERATIN_OF_SCALP :
						return ModeName.KERATIN_OF_SCALP.toLowerCase();
					case EXPOSURE_OF_SCALP :
						return ModeName.EXPOSURE_OF_SCALP.toLowerCase();
					case HAIR_THICKNESS :
						return ModeName.HAIR_THICKNESS.toLowerCase();
					case HAIR_PORE_STATUS :
						return ModeName.HAIR_PORE_STATUS.toLowerCase();
					default :
						return null;
				}
			}
		}

		/**
		 * Hair3 covers four modes in a different order, so HAIR_PORE_STATUS is 1 here but 6 in
		 * Hair2.
		 */
		public static class Hair3 {
			public static final int HAIR_LOSS_STATUS = 0;
			public static final int HAIR_PORE_STATUS = HAIR_LOSS_STATUS + 1;
			public static final int HAIR_THICKNESS = HAIR_PORE_STATUS + 1;
			public static final int CUTICLE_STATUS = HAIR_THICKNESS + 1;

			public static int[] toArray() {
				return new int[] { HAIR_LOSS_STATUS, HAIR_PORE_STATUS, HAIR_THICKNESS, CUTICLE_STATUS };
			}

			public static String toString(int productMode) {
				switch (productMode) {
					case HAIR_LOSS_STATUS :
						return "hairlossstatus";
					case HAIR_PORE_STATUS :
						return ModeName.HAIR_PORE_STATUS.toLowerCase();
					case HAIR_THICKNESS :
						return ModeName.HAIR_THICKNESS.toLowerCase();
					case CUTICLE_STATUS :
						// This literal differs from ModeName.HAIR_CUTICLE, which would lowercase
						// to "cuticle".
						return "cuticlestatus";
					default :
						return null;
				}
			}
		}

		/**
		 * An unknown group returns null rather than an empty array, so callers must check before
		 * iterating.
		 */
		public static int[] toArray(int productGroup) {
			switch (productGroup) {
				case ProductGroup.SKIN :
					return Skin.toArray();
				case ProductGroup.HAIR2 :
					return Hair2.toArray();
				case ProductGroup.HAIR3 :
					return Hair3.toArray();
				default :
					return null;
			}
		}

		/**
		 * For example, toString(ProductGroup.HAIR2, 2) reaches Hair2.toString(2) and returns
		 * "hairdensity"; an unknown group or mode gives null.
		 */
		public static String toString(int productGroup, int productMode) {
			switch (productGroup) {
				case ProductGroup.SKIN :
					return Skin.toString(productMode);
				case ProductGroup.HAIR2 :
					return Hair2.toString(productMode);
				case ProductGroup.HAIR3 :
					return Hair3.toString(productMode);
				default :
					return null;
			}
		}
	}

	/**
	 * The ProductMode toString methods lowercase these values, so editing one here also changes
	 * the mode string they return.
	 */
	public class ModeName{
		public static final String HYDRATION = "Hydration";
		public static final String SEBUM_U = "Sebum_U";
		public static final String SEBUM_T = "Sebum_T";
		public static final String MELANIN = "Melanin";
		public static final String ACNE = "Acne";
		public static final String WRINKLE = "Wrinkle";
		public static final String PORE = "Pore";
		public static final String SENSITIVITY = "Sensitivity";

		public static final String HAIR_LOSS = "HairLoss";
		public static final String SCALP_STATUS = "ScalpStatus";
		public static final String HAIR_DENSITY = "HairDensity";
		public static final String KERATIN_OF_SCALP = "KeratinOfScalp";
		public static final String EXPOSURE_OF_SCALP = "ExposureOfScalp";
		public static final String HAIR_THICKNESS = "HairThickness";
		public static final String HAIR_PORE_STATUS = "HairPoreStatus";
		public static final String HAIR_CUTICLE = "Cuticle";

		/**
		 * These split hair loss into front and temporal names, and ProductMode does not use them.
		 */
		public static final String HAIR_LOSS_FRONT = "HairLossFront";
		public static final String HAIR_LOSS_TEMPORAL = "HairLossTemporal";
	}

	/**
	 * Each value is the exact JSON key string, so changing one changes the key that is read and
	 * written.
	 */
	public class JsonKey{
		public static final String DISPLAY_NAME = "DisplayName";
		public static final String IMAGE_PATH = "ImagePath";
		public static final String IMAGE_PATH2 = "ImagePath2";
		public static final String INDEX = "Index";
		public static final String NAME = "Name";
		public static final String RESULT = "Result";
		public static final String RESULT_EXT = "Result_Ext";
		public static final String RESULT_EXT2 = "Result_Ext2";
		public static final String DIAG_IMAGE_PATH = "DiagImagePath";
		public static final String ExValue = "ExValue";
		public static final String DATETIME = "DateTime";
		public static final String IS_DIAGIMAGE = "IsDiagImage";
		public static final String ID = "Id";
	}

	/**
	 * Most measurements pair a plain key with a "_diag" variant; the hair loss, scalp status, pore
	 * status and cuticle keys have no "_diag" partner.
	 */
	public class EXPORT_DB_IMAGE_KEY{
		public static final String SEBUM_U = "sebum_u";
		public static final String SEBUM_U_DIAG = "sebum_u_diag";
		public static final String SEBUM_T = "sebum_t";
		public static final String SEBUM_T_DIAG = "sebum_t_diag";
		public static final String PORE = "pore";
		public static final String PORE_DIAG = "pore_diag";
		public static final String MELANIN = "melanin";
		public static final String MELANIN_DIAG = "melanin_diag";
		public static final String ACNE = "acne";
		public static final String ACNE_DIAG = "acne_diag";
		public static final String WRINKLE = "wrinkle";
		public static final String WRINKLE_DIAG = "wrinkle_diag";
		public static final String HEMOGLOBIN = "hemoglobin";
		public static final String HEMOGLOBIN_DIAG = "hemoglobin_diag";

		public static final String HAIR_LOSS_FRONT = "hair_loss_front";
		public static final String HAIR_LOSS_TEMPORAL = "hair_loss_temporal";
		public static final String HAIR_SCALP_STATUS = "hair_scalp_status";
		public static final String HAIR_DENSITY = "hair_density";
		public static final String HAIR_DENSITY_DIAG = "hair_density_diag";
		public static final String HAIR_KERATIN_OF_SCALP = "hair_keratin_of_scalp";
		public static final String HAIR_KERATIN_OF_SCALP_DIAG = "hair_keratin_of_scalp_diag";
		public static final String HAIR_EXPOSURE_OF_SCALP = "hair_exposure_of_scalp";
		public static final String HAIR_EXPOSURE_OF_SCALP_DIAG = "hair_exposure_of_scalp_diag";
		public static final String HAIR_THICKNESS = "hair_thickness";
		public static final String HAIR_THICKNESS_DIAG = "hair_thickness_diag";
		public static final String HAIR_PORE_STATUS = "hair_pore_status";
		public static final String HAIR_CUTICLE_STATUS = "hair_cuticle_status";
	}

	/**
	 * These string lens names include NONE and have no counterpart for LENZ_OPEN.
	 */
	public class LENSE_TYPE {
		public static final String NONE = "NONE";

		public static final String SKIN = "SKIN";
		public static final String HAIR = "HAIR";
		public static final String DENTAL = "DENTAL";
		public static final String S1 = "S1";
		public static final String S2 = "S2";
		public static final String BODY_TEMP = "BODY_TEMP";
		public static final String TEMP = "TEMP";
	}

}
