/*
 * Turns one XML row element describing a change to a code into a SQL statement on the brevir.kl
 * table, and runs it. The getters read the row's attributes, and normalizeLetakName reduces the
 * pil and spc values to bare file names. buildPreparedStatement picks an insert, update or delete
 * from the action and from a caller-owned set of known codes, and performDbCommand executes and
 * closes that statement. The set is changed as statements are built, so rows must be processed in
 * order against the same set.
 */
package com.cg.brevir.grinder.adaptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class CommandAdaptor
{
    public final static String INSERT_COMMAND = "INSERT INTO brevir.kl (kod,pilid,spcid) VALUES (?,?,?);";
    public final static String UPDATE_COMMAND_PIL_SPC = "UPDATE brevir.kl SET pilid=?,spcid=? WHERE kod=?;";
    public final static String UPDATE_COMMAND_PIL = "UPDATE brevir.kl SET pilid=? WHERE kod=?;";
    public final static String UPDATE_COMMAND_SPC = "UPDATE brevir.kl SET spcid=? WHERE kod=?;";
    public final static String DEL_COMMAND = "DELETE FROM brevir.kl WHERE kod=?;";

    public final static String NEW_ACTION = "NEW";
    public final static String MOD_ACTION = "MOD";
    public final static String DEL_ACTION = "DEL";


    public final static String GRINDER_FILE_PREFIX = "SPC_PIL.files.";
    private static final Logger log = LoggerFactory.getLogger(CommandAdaptor.class);

    Element obj;

    public CommandAdaptor(Element obj)
    {
        this.obj = obj;
    }

    /**
     * Keeps only the text after the last '/', then drops a leading GRINDER_FILE_PREFIX. For
     * example, "docs/SPC_PIL.files.a.pdf" becomes "a.pdf", and "b.pdf" is returned unchanged. A
     * null argument throws NullPointerException.
     */
    private static String normalizeLetakName(String letakId)
    {
        int lastSlashPos = letakId.lastIndexOf('/');
        String result;
        if(lastSlashPos != -1)
        {
            result = letakId.substring(lastSlashPos + 1);
        }
        else
        {
            result = letakId;
        }
        if(result.startsWith(GRINDER_FILE_PREFIX))
        {
            result = result.substring(GRINDER_FILE_PREFIX.length());
        }
        return result;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so these getters give ""
     * rather than null when the row lacks it.
     */
    public String getCgAction()
    {
        return obj.getAttribute("cg_action");
    }

    public String getCode()
    {
        return obj.getAttribute("code");
    }

    public String getPil()
    {
        return obj.getAttribute("pil");
    }

    public String getDatRozPil()
    {
        return obj.getAttribute("dat_roz_pil");
    }

    public String getSpc()
    {
        return obj.getAttribute("spc");
    }

    public String getDatRozSpc()
    {
        return obj.getAttribute("dat_roz_spc");
    }

    /**
     * Builds "code|pil|spc" with normalized names; it identifies the row in the error log when a
     * statement fails.
     */
    public String getCommand()
    {
        String pil = normalizeLetakName(getPil());
        String spc = normalizeLetakName(getSpc());
        return String.format("%s|%s|%s", getCode(), pil, spc);
    }

    /**
     * DEL deletes and drops the code from klKodSet, so a later NEW inserts it again. MOD, or any
     * code already in klKodSet, updates. NEW inserts and adds the code to klKodSet. Any other
     * action is logged and returns null. The caller must execute and close the returned statement.
     */
    public PreparedStatement buildPreparedStatement(Connection con, Set<String> klKodSet)
            throws SQLException
    {
        String code = getCode();
        PreparedStatement result;
        if(DEL_ACTION.equals(getCgAction()))
        {
            result = con.prepareStatement(DEL_COMMAND);
            result.setString(1, getCode());
            klKodSet.remove(code);
        }
        else if(MOD_ACTION.equals(getCgAction()) || klKodSet.contains(code))
        {
            // A NEW row reaches this branch only when its code is already in the set. It then
            // always updates both columns, since the empty-value shortcuts below apply only to
            // other actions.
            String pil = normalizeLetakName(getPil());
            String spc = normalizeLetakName(getSpc());
            // For MOD, an empty pil leaves pilid untouched and writes spcid alone. With both
            // values empty, spcid is set to the empty string.
            if((pil == null || pil.length() == 0) && !NEW_ACTION.equals(getCgAction()))
            {
                result = con.prepareStatement(UPDATE_COMMAND_SPC);
                result.setString(1, spc);
                result.setString(2, getCode());
            }
            else
            {
                // Reached with a non-empty pil, or for NEW. An empty spc under MOD updates pilid
                // only.
                if((spc == null || spc.length() == 0) && !NEW_ACTION.equals(getCgAction()))
                {
                    result = con.prepareStatement(UPDATE_COMMAND_PIL);
                    result.setString(1, pil);
                    result.setString(2, getCode());
                }
                else
                {
                    result = con.prepareStatement(UPDATE_COMMAND_PIL_SPC);
                    result.setString(1, pil);
                    result.setString(2, spc);
                    result.setString(3, getCode());
                }
            }
        }
        else if(NEW_ACTION.equals(getCgAction()))
        {
            String pil = normalizeLetakName(getPil());
            String spc = normalizeLetakName(getSpc());
            result = con.prepareStatement(INSERT_COMMAND);
            result.setString(1, getCode());
            result.setString(2, pil);
            result.setString(3, spc);
            // Recording the code makes a later NEW for the same code, against this set, update the
            // row instead of inserting it again.
            klKodSet.add(code);
        }
        else
        {
            log.error(String.format("Unsupportted cgAction %s", getCgAction()));
            result = null;
        }
        return result;
    }

    public void performDbCommand(final Connection con, final Set<String> klKodSet)
    {
        try
        {
            final PreparedStatement preparedStatement = buildPreparedStatement(con, klKodSet);
            // unsupported actions yield no statement and are skipped
            if(preparedStatement == null)
            {
                return;
            }
            try
            {
                preparedStatement.executeUpdate();
            }
            finally
            {
                preparedStatement.close();
            }
        }
        catch (SQLException ex)
        {
            log.error(String.format("failed sql command %s", getCommand()));
            // The SQLException is rethrown unchecked after the row is logged, so callers need not
            // declare it; the finally block has already closed the statement.
            throw new RuntimeException(ex);
        }
    }

}
