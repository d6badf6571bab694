package com.example.www.assemble;

/** The menus' code "4": the pairing screen, which Scan runs for fun "3". */
public class Scan3 extends Scan {
}
