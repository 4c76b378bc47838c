package com.priralio.alonelisten.manager;

/**
 * RemodioManager 클래스
 */
public class RemodioManager {


}
