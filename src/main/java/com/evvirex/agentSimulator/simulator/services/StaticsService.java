/*
 * Builds a statics file with one REPORT line per line of a connection file. Each line fills the
 * fixed STATIC_LINE template with a name, host and addresses taken from that user's fields. The
 * result overwrites the target file.
 */
package com.evvirex.agentSimulator.simulator.services;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Service purpose is to create the statics file which contains the Static information that was sent <br>
 * when agent was being initiated
 */
public class StaticsService {

    /**
     * Template appended after a 1-based line number; "[name]", "[host]", "[ip]" and "[ip-range]"
     * are substituted, and the unnumbered items after 2013= and 6= are continued comma-separated
     * list entries.
     */
    private static final String STATIC_LINE = ",200,REPORT," +
            "1=[name],"+
            "14=[host]," +
            "13=[ip]," +
            "11=[ip-range]," +
            "5=8.1," +
            "32015=0," +
            "2=Microsoft Windows 7 64 bit," +
            "4=Microsoft Windows 7 64 bit SP1," +
            "8=4192256," +
            "25=95," +
            "7=4000," +
            "59=4," +
            "23=30," +
            "50099=Dell," +
            "50100=Dell Latitude D620," +
            "2013=Microsoft SharePoint Workspace Proxy for Outlook Add-in," +
            "Microsoft VBA for Outlook Addin," +
            "Evvirex Outlook Monitor," +
            "OneNote Notes about Outlook Items," +
            "Microsoft Outlook Social Connector," +
            "Microsoft Exchange Add-in," +
            "Windows Search Email Indexer," +
            "Business Connectivity Services Add-In," +
            "COM Addin for Microsoft Outlook Hotmail Connector," +
            "Outlook Change Notifier," +
            "Online Meeting Add-in for Microsoft Lync 2010," +
            "Xobni," +
            "6=Microsoft Office Enterprise 2007," +
            "Microsoft Office Access MUI (English) 2007," +
            "2007 Microsoft Office Suite Service Pack 2 (SP2)," +
            "Microsoft Office Excel MUI (English) 2007," +
            "Microsoft Office PowerPoint MUI (English) 2007," +
            "Microsoft Office Publisher MUI (English) 2007," +
            "Microsoft Office Outlook MUI (English) 2007," +
            "Microsoft Office Word MUI (English) 2007," +
            "Microsoft Office InfoPath MUI (English) 2007," +
            "Microsoft Office OneNote MUI (English) 2007," +
            "Microsoft Office Groove MUI (English) 2007," +
            "Microsoft Office Groove Setup Metadata MUI (English) 2007," +
            "Microsoft Office Access Setup Metadata MUI (English) 2007," +
            "Notepad++," +
            "Microsoft Visual C++ 2008 Redistributable - x86 9.0.30729.4148," +
            "Evvirex Agent," +
            "VMware Tools," +
            "Microsoft .NET Framework 2.0 Service Pack 2," +
            "Windows Installer Clean Up," +
            "Windows XP Service Pack 3," +
            "Microsoft Office Shared MUI (English) 2007," +
            "Microsoft Office Shared Setup Metadata MUI (English) 2007," +
            "WinRAR 4.10 beta 5 (32-bit)," +
            "Microsoft Office Proof (English) 2007," +
            "Microsoft Office Proof (French) 2007," +
            "Microsoft Office Proof (Spanish) 2007," +
            "Microsoft Office Proofing (English) 2007," +
            "E-GOV.IL Sign&Verify Software - AGForm toolbar";

    public static void setStatics(String connectionFile,String staticsFile) throws Exception{
        File connFile = new File(connectionFile);
        String staticsSection ="";
        List<String> users = FileUtils.readLines(connFile);
        for (int i=0;i< users.size();i++) {
            // Field 3 (0-based) must be key=value, and the value is the user name; a shorter line
            // or a field with no "=" throws ArrayIndexOutOfBoundsException.
            String name = users.get(i).split(",")[3].split("=")[1];
            String host =  name+"_wks";
            String ipRange = users.get(i).split(",")[4].split("=")[1];
            String ip =ipRange.split("\\/")[0];
            // Lines are numbered from 1 in input order; an empty connection file yields an empty
            // statics file.
            staticsSection = staticsSection + (String.valueOf(i+1)+STATIC_LINE.replace("[name]",name).replace("[host]",host).replace("[ip-range]",ipRange).replace("[ip]",ip))+"\n";
        }


        // append=false replaces any existing file content.
        FileUtils.write(new File(staticsFile),staticsSection,"UTF-8",false);

    }


    /**
     * Result lies in [min, max] inclusive; max below min makes the bound non-positive and nextInt
     * throws IllegalArgumentException.
     */
    private static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }
}
