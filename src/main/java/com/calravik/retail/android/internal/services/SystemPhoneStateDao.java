/*
 * Answers questions about the app and device for the rest of the library. It finds the single
 * manifest-declared service that implements a given interface, reads the app name and version from
 * the package manager, and reads OS, manufacturer and model from Build. It also detects a hybrid
 * framework by probing for its classes. Lookups that fail fall back to fixed strings such as
 * "unknown" instead of throwing. The has... checks are built on findImplementation, so they are
 * true only when exactly one matching service is registered.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.data.ClassRegistry;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

 public class SystemPhoneStateDao implements ClassRegistry {

	 private final Context context;

	 public SystemPhoneStateDao(Context context) {
		 this.context = context;
	 }

	 private List<Class<?>> getRegisteredServices() {
		 // Collects the classes of every service declared in this app's manifest that can be
		 // loaded.
		 List<Class<?>> classes = new ArrayList();

		 try {
			 PackageInfo packageInfo = this.context.getPackageManager()
					 .getPackageInfo(this.context.getPackageName(),
							 PackageManager.GET_SERVICES);
			 ServiceInfo[] services = packageInfo.services;
			 int length = services.length;

			 for (int i = 0; i < length; ++i) {
				 ServiceInfo service = services[i];

				 try {
					 String name = service.name;
					 Class clazz = null;

					 // Manifest names starting with a dot are relative to the package. For
					 // example, ".SyncService" in package "example.app" becomes
					 // "example.app.SyncService".
					 if (name.startsWith(".")) {
						 name = service.packageName + name;
					 }

					 clazz = Class.forName(name);
					 classes.add(clazz);
				 } catch (Throwable t) {
					 Log2.logError(this.context, "Plot/SystemPhoneStateDao",
							 "Failed to create class", t);
				 }
			 }
		 } catch (Exception e) {
			 // If the package lookup fails, whatever was collected so far is returned, which is
			 // nothing when the lookup itself failed.
			 new StringBuilder("Failed to get package info: ").append(e.getMessage());
		 }

		 return classes;
	 }

	 @Override
	 public final Optional<Class<?>> findImplementation(Class<?> baseClass) {
		 List<Class<?>> classes = new ArrayList();
		 List<Class<?>> registered = this.getRegisteredServices();
		 Iterator i = registered.iterator();

		 while (i.hasNext()) {
			 Class registeredClass = (Class) i.next();
			 // isAssignableFrom matches the base type itself and any subclass or implementation of
			 // it.
			 if (baseClass.isAssignableFrom(registeredClass)) {
				 classes.add(registeredClass);
			 }
		 }

		 Optional<Class<?>> clazz;

		 // Ambiguity counts as absence. Two matching services give an empty result plus a logged
		 // warning, just like zero matches.
		 if (classes.size() > 1) {
			 Log2.log(this.context, "Plot/SystemPhoneStateDao",
					 "Warning: Multiple " + baseClass.getSimpleName() + " registered.");
			 clazz = Optionals.<Class<?>>empty();
		 } else {
			 if (classes.size() == 1) {
				 clazz = new Present<Class<?>>(classes.get(0));
			 } else {
				 clazz = Optionals.<Class<?>>empty();
			 }
		 }

		 return clazz;
	 }

	 @Override
	 public final String getAppName() {
		 String packageName = this.context.getPackageName();

		 try {
			 ApplicationInfo applicationInfo = this.context.getPackageManager()
					 .getApplicationInfo(packageName, 0);
			 CharSequence applicationLabel = this.context
					 .getPackageManager()
					 .getApplicationLabel(applicationInfo);
			 if (applicationLabel != null) {
				 return applicationLabel.toString();
			 }
		 } catch (Exception e) {
		 }

		 // If the label cannot be read, the package name is returned with an "unknown: " prefix.
		 return "unknown: " + packageName;
	 }

	 @Override
	 public final String getAppVersion() {
		 try {
			 String versionName = this.context
					 .getPackageManager()
					 .getPackageInfo(this.context.getPackageName(), 0).versionName;
			 if (versionName != null) {
				 return versionName;
			 }
		 } catch (Exception e) {
		 }

		 return "unknown";
	 }

	 @Override
	 public final String getOsName() {
		 return "Android";
	 }

	 @Override
	 public final String getOsVersion() {
		 String osVersion = Build.VERSION.RELEASE;
		 return osVersion == null ? "unknown" : osVersion;
	 }

	 @Override
	 public final String getPlatform() {
		 // Each probe overwrites the previous result, so if several frameworks are present the
		 // later check wins: xamarin over appcelerator over cordova.
		 String platform = "native";

		 try {
			 Class.forName("org.apache.cordova.CordovaActivity");
			 platform = "cordova";
		 } catch (Exception e) {
		 }

		 try {
			 Class.forName("org.appcelerator.titanium.TiActivity");
			 platform = "appcelerator";
		 } catch (Exception e) {
		 }

		 try {
			 Class.forName("mono.android.Runtime");
			 platform = "xamarin";
		 } catch (Exception e) {
		 }

		 return platform;
	 }

	 @Override
	 public final String getPlatformVersion() {
		 String cordovaVersion = "";

		 try {
			 Class cordovaWebView = Class.forName("org.apache.cordova.CordovaWebView");
			 Field versionField = cordovaWebView.getField("CORDOVA_VERSION");
			 // The field is static, so the object passed to get is not used for the read.
			 cordovaVersion = (String) versionField.get(cordovaWebView);
		 } catch (Exception e) {
		 }

		 try {
			 Class<?> titaniumModule = Class.forName("ti.modules.titanium.TitaniumModule");
			 Method getVersion = titaniumModule.getMethod("getVersion");
			 // Titanium's version is read by creating a module instance and calling its getVersion
			 // method reflectively.
			 cordovaVersion = (String) getVersion.invoke(titaniumModule.newInstance());
		 } catch (Exception e) {
		 }

		 try {
			 Class.forName("mono.android.Runtime");
			 cordovaVersion = "unknown mono version";
		 } catch (Exception e) {
		 }

		 // As in getPlatform, later probes overwrite earlier ones. With no framework present, the
		 // result is the empty string.
		 return cordovaVersion;
	 }

	 @Override
	 public final String getManufacturer() {
		 String manufacturer = Build.MANUFACTURER;
		 return manufacturer == null ? "unknown" : manufacturer;
	 }

	 @Override
	 public final String getModel() {
		 String model = Build.MODEL;
		 if (model != null) {
			 String manufacturer = this.getManufacturer();
			 // A leading manufacturer name is stripped. For example, "Acme" with model "Acme X1"
			 // gives "X1". The match is case-sensitive.
			 if (model.startsWith(manufacturer)) {
				 model = model.substring(manufacturer.length()).trim();
			 }
		 } else {
			 model = "unknown";
		 }
		 return model;
	 }

	 @Override
	 public final boolean hasNotificationFilter() {
		 // True only when exactly one registered service implements NotificationFilter; two count
		 // as none.
		 return !this.findImplementation(NotificationFilter.class).isEmpty();
	 }

	 @Override
	 public final boolean hasAppIcon() {
		 // Icon resource ids are positive, so any value of 0 or below is treated as no icon.
		 return ActionNames.getAppIcon(this.context) > 0;
	 }

	 @Override
	 public final boolean hasGeotriggerHandler() {
		 return !this.findImplementation(GeotriggerHandler.class).isEmpty();
	 }
 }
