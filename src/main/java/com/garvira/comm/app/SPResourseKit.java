package com.garvira.comm.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.InputStream;

/*
 * 按资源名称获取应用资源
 */
public class SPResourseKit {

    /*
     * 取得获取资源的包名
     */
    public static String getPkgNameForObtainResource(Context context) {
        // A null context gives "", but every lookup below calls context.getResources() first and
        // so needs a non-null context.
        return context != null ? context.getPackageName() : "";
    }

    public static int getResId(Context context, String resType, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        // Resolves a resource by type and name at run time. For example, getResId(ctx, "string",
        // "title") returns the same id as R.string.title, or 0 when this package has no such
        // resource.
        return res.getIdentifier(resName, resType, pkgName);
    }

    public static int getId(Context context, String resName) {
        return getResId(context, "id", resName);
    }

    public static Drawable getDrawable(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        // getIdentifier returns 0 for an unknown name, and the Resources getters then throw
        // Resources.NotFoundException rather than return null; the same holds for each typed
        // getter in this class.
        int resId = res.getIdentifier(resName, "drawable", pkgName);
        return res.getDrawable(resId);
    }

    public static Bitmap getBitmap(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "drawable", pkgName);
        // Decodes a full-size Bitmap from the drawable resource; BitmapFactory.decodeResource
        // returns null when the resource cannot be decoded as an image.
        return BitmapFactory.decodeResource(res, resId);
    }

    public static XmlResourceParser getAnimation(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "anim", pkgName);
        return res.getAnimation(resId);
    }

    public static int getAnimationId(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        // Returns the raw id for APIs that take an animation id, unlike getAnimation, which
        // returns the parser.
        return res.getIdentifier(resName, "anim", pkgName);
    }

    public static boolean getBoolean(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "bool", pkgName);
        return res.getBoolean(resId);
    }

    public static int getColor(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "color", pkgName);
        return res.getColor(resId);
    }

    public static ColorStateList getColorStateList(Context context,
            String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        // Colors and color state lists share the color type, so the same name can be read either
        // way.
        int resId = res.getIdentifier(resName, "color", pkgName);
        return res.getColorStateList(resId);
    }

    public static float getDimension(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "dimen", pkgName);
        // The dimension is converted to pixels using the current display metrics.
        return res.getDimension(resId);
    }

    public static int getInteger(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "integer", pkgName);
        return res.getInteger(resId);
    }

    public static XmlResourceParser getLayout(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "layout", pkgName);
        return res.getLayout(resId);
    }

    public static String getString(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "string", pkgName);
        return res.getString(resId);
    }

    public static XmlResourceParser getXml(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "xml", pkgName);
        // The caller should close the returned parser once it has been read, as inflateByName does
        // for layouts.
        return res.getXml(resId);
    }

    public static InputStream openRawResource(Context context, String resName) {
        Resources res = context.getResources();
        String pkgName = getPkgNameForObtainResource(context);
        int resId = res.getIdentifier(resName, "raw", pkgName);
        // The caller owns the returned stream and must close it.
        return res.openRawResource(resId);
    }

	public static int getStyleId(Context context, String resName) {
		Resources res = context.getResources();
		String pkgName = getPkgNameForObtainResource(context);
		return res.getIdentifier(resName, "style", pkgName);
	}
    

	/*
	 * 按 id 名称查找子视图
	 */
	public static View findViewByName(View parent, String idStr) {
		Context context = parent.getContext();
		int idInt = context.getResources().getIdentifier(idStr, "id",
				getPkgNameForObtainResource(context));

		// Searches parent and its descendants for the view whose id matches the name; findViewById
		// returns null when none matches.
		return parent.findViewById(idInt);
	}

	public static <T extends View> T findViewByNameEx(View parent, String idStr) {
		Context context = parent.getContext();
		int idInt = context.getResources().getIdentifier(idStr, "id",
				getPkgNameForObtainResource(context));

		// The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
		// assigns the result.
		return (T) parent.findViewById(idInt);
	}

	public static View inflateByName(Context context, String layoutName) {
		LayoutInflater factory = LayoutInflater.from(context);
		XmlResourceParser layout = getLayout(context, layoutName);
		// With a null root, the layout parameters of the layout's outermost view are not applied;
		// the caller attaches the view where it belongs.
		View view = factory.inflate(layout, null);
		// The parser is closed right after inflation because the inflated view no longer needs it.
		layout.close();

		return view;
	}
}
