/*
 * A rounded toolbar button that paints the configured IDE label and a sync-state dot, and toggles
 * a popup on a completed left click. The popup lets the user pick an IDE preset or edit a command
 * template. Its content is rebuilt from AgoraConfig each time it opens, and again on every config
 * change while it is visible. Preset chips and the Save chip write to config. The config change
 * listener then resizes and repaints the button and refreshes the open popup. lastStatus carries a
 * message from the last action into the next rebuild's footer.
 */
package agora.ui;

import agora.sync.AgoraConfig;
import agora.sync.ExternalOpener;
import agora.sync.IdePreset;
import agora.ui.grid.GridStyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Toolbar control for external IDE synchronization. Opens a popover to choose an
 * IDE preset or edit the command template; settings are persisted via
 * {@link AgoraConfig}.
 */
public final class IdeToolbarWidget extends JComponent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed height used for the preferred, minimum and maximum size, so only the width varies with
	 * the label.
	 */
	private static final int HEIGHT = 30;

	// Popover palette.
	private static final Color POPUP_BG = new Color( 17, 22, 33 );
	private static final Color POPUP_BORDER = new Color( 56, 72, 98 );
	private static final Color FIELD_BG = new Color( 12, 16, 24 );
	private static final Color FIELD_BORDER = new Color( 54, 68, 92 );
	private static final Color SYNC_CYAN = new Color( 92, 220, 248 );
	private static final Color MUTED_DOT = new Color( 104, 118, 140 );
	private static final Color MUTED_TEXT = new Color( 138, 154, 178 );

	private final AgoraConfig config = AgoraConfig.getInstance();
	/**
	 * A single popup instance reused for the widget's lifetime; its children are replaced on each
	 * rebuild.
	 */
	private final JPopupMenu popup = new JPopupMenu();

	/**
	 * hovered and pressed only drive painting and click arming; they are kept in step by the mouse
	 * listener below.
	 */
	private boolean hovered = false;
	private boolean pressed = false;
	/**
	 * Null means the footer shows the default usage hint instead of a result message.
	 */
	private String lastStatus = null;

	public IdeToolbarWidget()
	{
		setOpaque( false );
		setFocusable( false );
		setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		setFont( new Font( Font.SANS_SERIF, Font.BOLD, 12 ) );
		setToolTipText( "Configure external IDE synchronization (saved in agora.properties)" );
		popup.setBorder( BorderFactory.createLineBorder( POPUP_BORDER, 1 ) );
		popup.setBackground( POPUP_BG );
		updatePreferredWidth();

		// Only the hide callback does work. paintComponent treats a visible popup as the active
		// state, so closing it needs a repaint to drop that look.
		popup.addPopupMenuListener( new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible( PopupMenuEvent e )
			{
			}

			@Override
			public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
			{
				repaint();
			}

			@Override
			public void popupMenuCanceled( PopupMenuEvent e )
			{
			}
		} );

		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseEntered( MouseEvent e )
			{
				hovered = true;
				repaint();
			}

			@Override
			public void mouseExited( MouseEvent e )
			{
				hovered = false;
				pressed = false;
				repaint();
			}

			@Override
			public void mousePressed( MouseEvent e )
			{
				if( e.getButton() == MouseEvent.BUTTON1 )
				{
					pressed = true;
					repaint();
				}
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				// A click counts only if a left press began here and the pointer is still over the
				// widget. mouseExited clears pressed, so dragging out before release cancels the
				// click.
				final boolean wasArmed = pressed && hovered && e.getButton() == MouseEvent.BUTTON1;
				pressed = false;
				repaint();
				if( wasArmed )
				{
					togglePopover();
				}
			}
		} );

		// Chip and Save actions change config, which lands here. Rebuilding while visible moves
		// the highlight to the new active chip and updates the command field. pack() then resizes
		// the popup to fit the new content.
		config.addChangeListener( () -> {
			updatePreferredWidth();
			repaint();
			if( popup.isVisible() )
			{
				rebuildPopupContent();
				popup.pack();
			}
		} );
	}

	private void updatePreferredWidth()
	{
		// The width is the label length times 7 plus 42, clamped to 114..196. For example, a
		// 10-character label gives 112, which is raised to 114. A 30-character label gives 252,
		// which is capped at 196.
		final int width = Math.max( 114, Math.min( 196, config.getToolbarLabel().length() * 7 + 42 ) );
		final Dimension size = new Dimension( width, HEIGHT );
		// Setting the same size as preferred, minimum and maximum keeps layouts from stretching or
		// squeezing the widget; revalidate lets the parent re-lay out after a label change.
		setPreferredSize( size );
		setMinimumSize( size );
		setMaximumSize( size );
		revalidate();
	}

	private void togglePopover()
	{
		// A second click while open acts as a close rather than a reopen.
		if( popup.isVisible() )
		{
			popup.setVisible( false );
			return;
		}
		// Clearing the status means a freshly opened popup shows the default hint, not the message
		// from a previous session.
		lastStatus = null;
		rebuildPopupContent();
		// Placed just below the widget, left-aligned with it, with a 4-pixel gap.
		popup.show( this, 0, getHeight() + 4 );
	}

	// ---------------------------------------------------------------------
	// Popover content
	// ---------------------------------------------------------------------

	private void rebuildPopupContent()
	{
		// Without removeAll, each rebuild would stack another content panel under the old one.
		popup.removeAll();

		final JPanel content = new JPanel( new BorderLayout( 0, 8 ) );
		content.setBackground( POPUP_BG );
		content.setBorder( BorderFactory.createEmptyBorder( 10, 12, 10, 12 ) );

		// Header: title + host OS badge
		final JPanel header = new JPanel( new BorderLayout( 16, 0 ) );
		header.setOpaque( false );

		final JLabel title = new JLabel( "External IDE Sync" );
		title.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 12 ) );
		title.setForeground( new Color( 236, 242, 252 ) );
		header.add( title, BorderLayout.WEST );

		final JLabel hostBadge = new JLabel( ExternalOpener.getHostOs().getDisplayName() );
		hostBadge.setFont( new Font( Font.MONOSPACED, Font.BOLD, 10 ) );
		hostBadge.setForeground( new Color( 142, 192, 232 ) );
		header.add( hostBadge, BorderLayout.EAST );

		content.add( header, BorderLayout.NORTH );

		// Center: preset chips + command template editor
		final JPanel center = new JPanel();
		center.setOpaque( false );
		center.setLayout( new BoxLayout( center, BoxLayout.Y_AXIS ) );

		// The active preset decides which chip is highlighted and whether the command field is
		// editable.
		final IdePreset active = config.getIdePreset();

		final JPanel presetsRow1 = createChipRow();
		presetsRow1.add( createPresetChip( IdePreset.VSCODE, active == IdePreset.VSCODE ) );
		presetsRow1.add( createPresetChip( IdePreset.ANTIGRAVITY, active == IdePreset.ANTIGRAVITY ) );
		presetsRow1.add( createPresetChip( IdePreset.CURSOR, active == IdePreset.CURSOR ) );
		presetsRow1.add( createPresetChip( IdePreset.INTELLIJ, active == IdePreset.INTELLIJ ) );
		center.add( presetsRow1 );

		center.add( Box.createVerticalStrut( 5 ) );

		final JPanel presetsRow2 = createChipRow();
		presetsRow2.add( createPresetChip( IdePreset.NOTEPADPP, active == IdePreset.NOTEPADPP ) );
		presetsRow2.add( createPresetChip( IdePreset.OS_DEFAULT, active == IdePreset.OS_DEFAULT ) );
		presetsRow2.add( createPresetChip( IdePreset.OFF, active == IdePreset.OFF ) );
		center.add( presetsRow2 );

		center.add( Box.createVerticalStrut( 8 ) );

		final JLabel commandLabel = new JLabel( "Command template ({file}, {line}):" );
		commandLabel.setFont( new Font( Font.SANS_SERIF, Font.PLAIN, 10 ) );
		commandLabel.setForeground( MUTED_TEXT );
		commandLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
		center.add( commandLabel );

		center.add( Box.createVerticalStrut( 3 ) );

		final JPanel commandRow = new JPanel( new BorderLayout( 6, 0 ) );
		commandRow.setOpaque( false );
		commandRow.setAlignmentX( Component.LEFT_ALIGNMENT );

		final JTextField commandField = new JTextField( config.getIdeCommand(), 34 );
		commandField.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 11 ) );
		commandField.setBackground( FIELD_BG );
		commandField.setForeground( active.usesCommandTemplate() ? new Color( 226, 236, 250 ) : MUTED_TEXT );
		commandField.setCaretColor( SYNC_CYAN );
		commandField.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder( FIELD_BORDER, 1 ),
				BorderFactory.createEmptyBorder( 4, 7, 4, 7 ) ) );
		// For presets without a template, the field shows placeholder text and is disabled. This
		// is why applyCommand checks isEnabled first: it stops that placeholder from being saved
		// as a command.
		if( !active.usesCommandTemplate() )
		{
			commandField.setText( active == IdePreset.OS_DEFAULT ? "(uses OS registered application)" : "(disabled)" );
			commandField.setEnabled( false );
		}

		final Runnable applyCommand = () -> {
			if( !commandField.isEnabled() )
			{
				return;
			}
			// The status is set before the config call, so a rebuild triggered by the resulting
			// change already shows it in the footer.
			lastStatus = "Saved to agora.properties";
			config.setCustomIdeCommand( commandField.getText() );
		};
		// Pressing Enter in the field saves, just like the Save chip.
		commandField.addActionListener( e -> applyCommand.run() );
		commandRow.add( commandField, BorderLayout.CENTER );

		// The chip's active flag only changes its look here. A click still runs applyCommand,
		// which does nothing while the field is disabled.
		final PresetChip applyButton = new PresetChip( "Save", active.usesCommandTemplate(), SYNC_CYAN, applyCommand );
		commandRow.add( applyButton, BorderLayout.EAST );

		center.add( commandRow );

		content.add( center, BorderLayout.CENTER );

		// Footer status line
		final String status = ( lastStatus != null ) ? lastStatus
				: "L3 click · " + ExternalOpener.getHostOs().getJumpShortcutLabel() + " or Right-click anywhere · saved in agora.properties";
		// The status text comes from lastStatus when an action set it; otherwise it is a hint
		// built with the host OS's jump shortcut label.
		final JLabel footer = new JLabel( status );
		footer.setFont( new Font( Font.SANS_SERIF, Font.ITALIC, 10 ) );
		footer.setForeground( MUTED_TEXT );
		footer.setBorder( BorderFactory.createEmptyBorder( 2, 1, 0, 1 ) );
		content.add( footer, BorderLayout.SOUTH );

		popup.add( content );
	}

	private static JPanel createChipRow()
	{
		// Left-aligned flow with a 5-pixel gap between chips and no vertical gap; the row spacing
		// comes from the struts added by the caller.
		final JPanel row = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
		row.setOpaque( false );
		row.setAlignmentX( Component.LEFT_ALIGNMENT );
		return row;
	}

	private PresetChip createPresetChip( final IdePreset preset, final boolean active )
	{
		// The OFF chip uses a grey accent so that selecting it does not look like an active sync
		// target.
		final Color accent = ( preset == IdePreset.OFF ) ? new Color( 172, 184, 204 ) : SYNC_CYAN;
		return new PresetChip( preset.getDisplayName(), active, accent, () -> {
			// Same ordering as the Save action: the status is set first, so the rebuild caused by
			// selectIdePreset can display it.
			lastStatus = "Active: " + preset.getDisplayName() + " (saved)";
			config.selectIdePreset( preset );
		} );
	}

	// ---------------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------------

	@Override
	protected void paintComponent( final Graphics graphics )
	{
		// Painting on a copy keeps the rendering hints and stroke from leaking to other
		// components; the copy is disposed in finally.
		final Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

			final int width = getWidth();
			final int height = getHeight();
			// The half-pixel inset and the width minus 1 keep the 1-pixel outline fully inside the
			// component bounds.
			final RoundRectangle2D.Double shape = new RoundRectangle2D.Double( 0.5, 0.5, width - 1.0, height - 1.0, 12.0, 12.0 );

			// Fill priority: pressed or popup open first, then hover, then idle.
			if( pressed || popup.isVisible() )
			{
				g.setColor( GridStyle.CONTROL_ACTIVE_FILL );
			}
			else if( hovered )
			{
				g.setColor( GridStyle.CONTROL_HOVER_BG );
			}
			else
			{
				g.setColor( GridStyle.CONTROL_TRACK_BG );
			}
			g.fill( shape );

			final boolean enabled = config.isIdeEnabled();
			// The outline shows interaction first; when idle it shows whether IDE sync is enabled.
			final Color stroke = ( hovered || pressed || popup.isVisible() ) ? GridStyle.CONTROL_ACTIVE_BORDER
					: ( enabled ? new Color( 72, 152, 192, 175 ) : GridStyle.CONTROL_TRACK_BORDER );
			g.setStroke( new BasicStroke( 1.0f ) );
			g.setColor( stroke );
			g.draw( shape );

			// Sync-state indicator dot
			final Ellipse2D.Double dot = new Ellipse2D.Double( 10, ( height - 7.0 ) * 0.5, 7, 7 );
			g.setColor( enabled ? SYNC_CYAN : MUTED_DOT );
			g.fill( dot );

			// Label
			final String label = config.getToolbarLabel();
			g.setFont( getFont() );
			final FontMetrics metrics = g.getFontMetrics();
			g.setColor( ( hovered || pressed || popup.isVisible() ) ? GridStyle.CONTROL_TEXT_ACTIVE : GridStyle.CONTROL_TEXT_HOVER );
			// Centres the text box vertically and converts to a baseline. For example, with a
			// metrics height of 15 and an ascent of 12 in a 30-pixel widget, y = 7 + 12 = 19.
			final int y = ( ( height - metrics.getHeight() ) / 2 ) + metrics.getAscent();
			// x = 22 starts the text 5 pixels after the dot, which ends at 17.
			g.drawString( label, 22, y );

			// Chevron hint
			g.setColor( MUTED_TEXT );
			// The chevron is drawn 14 pixels in from the right edge on the label's baseline; the
			// width formula's padding leaves room for it.
			g.drawString( "▾", width - 14, y );
		}
		finally
		{
			g.dispose();
		}
	}

	// ---------------------------------------------------------------------
	// Inline chip component
	// ---------------------------------------------------------------------

	private static final class PresetChip extends JComponent
	{
		private static final long serialVersionUID = 1L;

		/**
		 * All display state except hover is fixed at construction. The popup shows a new selection
		 * by rebuilding its chips, not by updating them.
		 */
		private final String label;
		private final boolean active;
		private final Color accent;
		private boolean hover = false;

		PresetChip( final String label, final boolean active, final Color accent, final Runnable onClick )
		{
			this.label = label;
			this.active = active;
			this.accent = accent;
			setOpaque( false );
			setFocusable( false );
			setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
			setFont( new Font( Font.SANS_SERIF, Font.BOLD, 11 ) );
			// The width is 7 pixels per character plus 18, with a minimum of 48. For example,
			// "Save" gives 46, which is raised to 48.
			final int width = Math.max( 48, label.length() * 7 + 18 );
			final Dimension size = new Dimension( width, 24 );
			setPreferredSize( size );
			setMinimumSize( size );
			setMaximumSize( size );

			addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseEntered( MouseEvent e )
				{
					hover = true;
					repaint();
				}

				@Override
				public void mouseExited( MouseEvent e )
				{
					hover = false;
					repaint();
				}

				@Override
				public void mousePressed( MouseEvent e )
				{
					// Unlike the toolbar button, a chip acts on press, not release. A null onClick
					// makes the chip inert.
					if( e.getButton() == MouseEvent.BUTTON1 && onClick != null )
					{
						onClick.run();
					}
				}
			} );
		}

		@Override
		protected void paintComponent( final Graphics graphics )
		{
			final Graphics2D g = (Graphics2D) graphics.create();
			try
			{
				g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
				g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

				final int width = getWidth();
				final int height = getHeight();
				final RoundRectangle2D.Double shape = new RoundRectangle2D.Double( 0.5, 0.5, width - 1.0, height - 1.0, 7.0, 7.0 );

				if( active )
				{
					// An active chip is filled with its accent at low alpha, 44 normally and 64 on
					// hover; inactive chips use fixed dark fills.
					g.setColor( new Color( accent.getRed(), accent.getGreen(), accent.getBlue(), hover ? 64 : 44 ) );
				}
				else
				{
					g.setColor( hover ? new Color( 40, 52, 74 ) : new Color( 26, 34, 49 ) );
				}
				g.fill( shape );

				g.setStroke( new BasicStroke( 1.0f ) );
				g.setColor( active ? new Color( accent.getRed(), accent.getGreen(), accent.getBlue(), 210 )
						: ( hover ? new Color( 92, 112, 142 ) : new Color( 54, 68, 92 ) ) );
				g.draw( shape );

				g.setFont( getFont() );
				final FontMetrics metrics = g.getFontMetrics();
				g.setColor( active ? accent : ( hover ? new Color( 230, 238, 248 ) : new Color( 162, 178, 202 ) ) );
				// Centres the label horizontally by its measured width, and vertically with the
				// same baseline formula as the toolbar label.
				final int textX = ( width - metrics.stringWidth( label ) ) / 2;
				final int textY = ( ( height - metrics.getHeight() ) / 2 ) + metrics.getAscent();
				g.drawString( label, textX, textY );
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
