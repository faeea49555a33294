package de.pelsavia.framework.utility.web;

import android.os.Build;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.device.Density;
import de.pelsavia.framework.utility.device.Device;

public class UserAgent extends BasicClass {

  /**
   * Die aktuelle Version des User-Agents
   */
  private static final String USERAGENTVERSION = "12.0";

  /**
   * Ein Objekt dieser Klasse
   */
  private static UserAgent instance;

  /**
   * Der Default Useragent
   */
  private String defaultUserAgent = "";

  /**
   * Enthält den Build Version Code
   */
  private int buildVersionCode;

  /**
   * Privater Konstruktor für das Singleton
   */
  private UserAgent() {
  }

  /**
   * @return Instanz der Klasse
   */
  public static UserAgent getInstance() {
    if (instance == null) {
      instance = new UserAgent();
    }

    return instance;
  }

  /**
   * @return User-Agent das generiert wurde
   */
  public String getUserAgent() {

    return FcmsUri.createWebAppUserAgent(defaultUserAgent, Density.getInstance().getMetrics(), USERAGENTVERSION, buildVersionCode, Build.VERSION.RELEASE, Build.MODEL,
                                         Device.getInstance().getDeviceTypeAsString());
  }

  /**
   * Setzt das default User-Agent
   *
   * @param defaultUserAgent Das standard User-Agent
   */
  public void setDefaultUserAgent(String defaultUserAgent) {
    instance.defaultUserAgent = defaultUserAgent;
  }

  /**
   * Setzt den Build Version Code
   *
   * @param buildVersionCode Version-Code
   */
  public void setBuildVersionCode(int buildVersionCode) {
    instance.buildVersionCode = buildVersionCode;
  }

  /**
   * @return Device-Modelname
   */
  public String getModelName() {
    return Build.MODEL;
  }
}
