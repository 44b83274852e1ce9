/*
 * Runs a JavaFX desktop window for picking a Fabric game instance and installing, updating,
 * repairing, rolling back or removing Pelvitra in it through ManagerService, with tabs for
 * Pelvitra and Pelvitra PBR plus dialogs for settings, diagnostics, license terms and support
 * reports. start builds the layout, wires the buttons and then either shows a synthetic demo
 * (optionally rendered to a PNG before exiting) or calls initialize to load the service. Every
 * service call passes through operate onto one worker thread, and progress text and results come
 * back to the FX thread through Platform.runLater. Each returned Snapshot is turned into the View
 * record, which display and updateButtons use to set every label and enabled state. The flags
 * busy, applying and updateChecked, plus stageIndex, are shared by these methods and decide which
 * actions are allowed and what the headings say.
 */
package pelvitra.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import pelvitra.installer.ManagerService;
import pelvitra.installer.Profiles;
import pelvitra.installer.SupportReport;

/**
 * Most UI state below is read and written on the FX thread through Platform.runLater; service and
 * managerUpdateNotice are assigned on the worker thread inside initialize.
 */
public final class ManagerApp extends Application {
    /**
     * Matches the canvas width in pixels. The bar track inside the 3 px border on each side is 540
     * px wide and is split into 32 cells.
     */
    private static final int PROGRESS_WIDTH = 546;
    /**
     * The compact size is also the stage's minimum size and the initial size when --compact is
     * passed.
     */
    private static final double COMPACT_WIDTH = 900;
    private static final double COMPACT_HEIGHT = 650;
    private static final double REGULAR_WIDTH = 1060;
    /**
     * REGULAR_HEIGHT is the largest automatic starting height, and REGULAR_MINIMUM_HEIGHT is the
     * floor when the screen is short.
     */
    private static final double REGULAR_HEIGHT = 800;
    private static final double REGULAR_MINIMUM_HEIGHT = 650;
    /**
     * Cells per progress stage: four stages of 8 cells fill all 32 cells of the bar.
     */
    private static final int PROGRESS_FILLED = 8;
    /**
     * Fixed width used by label() for dialog copy and directory labels, so long text wraps instead
     * of widening the dialog.
     */
    private static final double DIALOG_COPY_WIDTH = 540;
    private static final String DISCORD = "https://discord.example/invite";
    /**
     * Toggled on the root by compactLayout so the stylesheet can restyle short windows.
     */
    private static final PseudoClass COMPACT = PseudoClass.getPseudoClass("compact");

    /**
     * A single thread runs service work one task at a time in submission order, so a diagnostics
     * read queues behind a running operation. It is a daemon thread, so it does not keep the JVM
     * alive, and stop() shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pelvitra-manager-operations");
        thread.setDaemon(true);
        return thread;
    });
    private final BorderPane root = new BorderPane();
    private final ComboBox<Profiles.Profile> instances = new ComboBox<>();
    private final Label instanceDetail = new Label("Choose a Fabric instance to get started.");
    private final Label instancePath = new Label();
    private final Label heading = new Label("Finding your Minecraft instances");
    private final Label description = new Label("Pelvitra belongs in the Fabric instance you play.");
    /**
     * The dash stands for "no instance selected"; display replaces it with a version or "Not
     * installed".
     */
    private final Label installedValue = new Label("—");
    private final Label availableValue = new Label("—");
    /**
     * Kept as a field, unlike the INSTALLED caption, so display can switch it between the verified
     * and latest wording.
     */
    private final Label availableCaption = new Label("LATEST RELEASE");
    private final Label releaseTitle = new Label("WHAT’S NEW");
    private final TextArea releaseSummary = new TextArea("Release information will appear here.");
    private final Label status = new Label("Opening Pelvitra Manager…");
    private final Label operationLabel = new Label("READY WHEN YOU ARE");
    private final Label environment = new Label();
    private final Label footerVersion = new Label("MANAGER 1.2.5  /  ORCHARD WORKS");
    private final Button discord = new Button("Discord");
    private final Button primary = new Button("INSTALL PELVITRA");
    private final Button repair = new Button("Repair");
    private final Button rollback = new Button("Roll back");
    private final Button settings = new Button("Settings");
    private final Button managerUpdate = new Button("Update Manager");
    private final Button chooseFolder = new Button("Choose folder…");
    private final Button discover = new Button("Refresh");
    private final Button check = new Button("Check for updates");
    private final Button createReport = new Button("Create report");
    private final Button notes = new Button("Read release notes  ↗");
    private final CheckBox agreement = new CheckBox("I agree to the Pelvitra license terms.");
    /**
     * 15 px high; paintProgress draws the whole bar on it, and no other node holds the progress
     * state.
     */
    private final Canvas experienceBar = new Canvas(PROGRESS_WIDTH, 15);
    /**
     * stageLabels and stageMarkers are parallel lists with four entries each, filled in order by
     * progressPanel and indexed by stageIndex.
     */
    private final List<Label> stageLabels = new ArrayList<>();
    private final List<Rectangle> stageMarkers = new ArrayList<>();
    /**
     * Repaints the bar every 220 ms while busy. It runs only between setBusy(true) and
     * setBusy(false).
     */
    private final Timeline pulse = new Timeline();

    /**
     * These containers are assigned while content() and progressPanel() build the layout;
     * compactLayout dereferences them, so it can run only after root.setCenter(content(icon)).
     */
    private VBox mainBody;
    private VBox heroActions;
    private VBox instanceControls;
    private VBox operationBox;
    private StackPane fruitPanel;
    private ImageView heroFruit;
    private Image heroLargeFruit;
    private Image heroCompactFruit;
    private Stage window;
    /**
     * Volatile because initialize assigns it on the worker thread while the FX thread reads it to
     * decide whether actions are available. It stays null until loading succeeds.
     */
    private volatile ManagerService service;
    /**
     * The last Snapshot passed to display; null before the first one arrives or in demo mode.
     */
    private ManagerService.Snapshot snapshot;
    /**
     * Starts empty, so before any Snapshot arrives nothing counts as selected, installed or
     * released.
     */
    private View view = View.empty();
    /**
     * Set while display fills the instance combo box, so the selection listener does not treat
     * that programmatic change as a user choice and start a new select operation.
     */
    private boolean applying;
    /**
     * busy blocks new operations and window closing. demo short-circuits all service calls.
     * updateChecked records whether a live update check has succeeded since startup.
     */
    private boolean busy, demo, testOnly, updateChecked;
    /**
     * Read when a report is requested and changed only by the checkbox in Settings.
     */
    private boolean hideReportUser = true;
    private String managerUpdateNotice;
    /**
     * termsVersion is the release version the agreement checkbox was last reset for. lastStage
     * holds the most recent progress text.
     */
    private String action = "", termsVersion = "", lastStage = "";
    private String previewScreen = "";
    /**
     * stageIndex is -1 when no progress stage has been seen, otherwise 0 to 3 for the four stage
     * labels. pulseFrame only ever grows and drives the pulsing cells.
     */
    private int stageIndex = -1, pulseFrame;
    /**
     * Target PNG file for --preview; when set, the window is rendered to this file and the app
     * exits.
     */
    private Path preview;
    private Path pbrPreviewJar;
    private PbrPanel pbr;
    private Node pbrNode, installNode;
    private ToggleButton installTab, pbrTab;

    /**
     * Startup order matters: the font and command-line flags come first, then the stage setup, the
     * layout (which assigns the containers compactLayout needs), the stylesheet, the action
     * wiring, and finally the demo or the real initialize.
     */
    @Override
    public void start(Stage primaryStage) {
        // The wordmark font must be loaded before anything renders the brand text.
        try (InputStream monocraft = getClass().getResourceAsStream("/fonts/monocraft/Monocraft-Regular.ttf")) {
            // Font.loadFont returns null for unreadable font data; both a missing resource and bad
            // data abort startup with IllegalStateException.
            if (monocraft == null || Font.loadFont(monocraft, 26) == null)
                throw new IllegalStateException("Pelvitra wordmark font is missing or invalid");
        } catch (IOException error) { throw new IllegalStateException("Could not load Pelvitra wordmark font", error); }
        window = primaryStage;
        // Flags are raw program arguments. A value flag takes the next argument, so "--preview
        // out.png" gives out.png, while a trailing "--preview" with nothing after it gives null.
        List<String> arguments = getParameters().getRaw();
        String previewName = argument(arguments, "--preview");
        preview = previewName == null ? null : Path.of(previewName).toAbsolutePath();
        // Any preview capture implies demo mode, so a preview never touches the service or real
        // files.
        demo = arguments.contains("--demo") || preview != null;
        previewScreen = clean(argument(arguments, "--state"));
        String pbrJarArgument = argument(arguments, "--pbr-jar");
        // The PBR jar override is honored only in demo mode; otherwise the panel gets null.
        pbrPreviewJar = demo && pbrJarArgument != null ? Path.of(pbrJarArgument).toAbsolutePath() : null;
        // Undecorated, so the custom header supplies the title bar, window controls and dragging.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setTitle("Pelvitra Manager");
        primaryStage.setMinWidth(COMPACT_WIDTH);
        primaryStage.setMinHeight(COMPACT_HEIGHT);
        // The natural-size load only checks that the branding image exists. If it is missing, no
        // stage icons are added and fruitDisplay leaves the fruit panel empty.
        Image icon = image();
        if (icon != null) for (int size : new int[] {16, 24, 32, 48, 64, 128, 256})
            primaryStage.getIcons().add(image(size));

        root.getStyleClass().add("manager-shell");
        root.setFocusTraversable(true);
        root.setTop(header());
        root.setCenter(content(icon));
        root.setBottom(footer());
        boolean compact = arguments.contains("--compact");
        double screenHeight = Screen.getPrimary().getVisualBounds().getHeight();
        // Worked example: a 1040 px high work area gives 1000, which the regular window clamps to
        // 800; 760 gives 720; 600 gives 560, which is raised to the 650 minimum. Preview captures
        // always use 800.
        double appHeight = screenHeight - 40;
        // Fit the regular window to the available screen height.
        Scene scene = new Scene(root, compact ? COMPACT_WIDTH : REGULAR_WIDTH, compact ? COMPACT_HEIGHT : previewName != null ? REGULAR_HEIGHT : Math.max(REGULAR_MINIMUM_HEIGHT, Math.min(REGULAR_HEIGHT, appHeight)));
        scene.getStylesheets().add(Objects.requireNonNull(
                getClass().getResource("/manager.css"), "Manager stylesheet missing").toExternalForm());
        primaryStage.setScene(scene);
        WindowChrome.resizable(primaryStage, scene);
        // The 720 px threshold is strict, so a scene exactly 720 px tall uses the full layout.
        scene.heightProperty().addListener((observable, oldHeight, newHeight) ->
                compactLayout(newHeight.doubleValue() < 720));
        // The listener fires only on changes, so the initial height needs this explicit call.
        compactLayout(scene.getHeight() < 720);

        // Buttons are wired before the demo or initialize runs, so their first display already has
        // handlers.
        wireActions();
        // Each frame increments pulseFrame; paintProgress turns it into a growing run of one to
        // eight preview cells ahead of the filled part.
        pulse.getKeyFrames().add(new KeyFrame(Duration.millis(220), event -> paintProgress(++pulseFrame)));
        pulse.setCycleCount(Timeline.INDEFINITE);
        // Closing through the operating system is vetoed while an operation runs, matching
        // requestClose.
        primaryStage.setOnCloseRequest(event -> {
            if (busy) { event.consume();
                information("Pelvitra is working",
                        "Let the current operation finish before closing the Manager."); }
        });
        // The preview window is shown at zero opacity, so it can lay out and be captured without
        // appearing on screen.
        if (preview != null) primaryStage.setOpacity(0);
        primaryStage.show();
        root.requestFocus();
        if (demo) {
            showDemo(previewScreen);
            if (preview != null) {
                // The short delay gives the shown window time to lay out before the snapshot or
                // the dialog capture.
                PauseTransition delay = new PauseTransition(Duration.millis(350));
                delay.setOnFinished(event -> Platform.runLater(() -> {
                    // Settings and uninstall previews are captured from their dialogs.
                    if (previewScreen.equals("settings")) showSettings();
                    else if (previewScreen.equals("uninstall")) showUninstall();
                    else savePreview(root);
                }));
                delay.play();
            }
        } else initialize();
    }

    // Custom title bar: brand, environment badge, manager update, window controls and settings.
    private Node header() {
        // Brand text and the badges fill the left side; the spacer pushes the environment badge
        // and the manager update button to the right.
        HBox content = new HBox(16);
        content.getStyleClass().add("app-header-content");
        content.setAlignment(Pos.CENTER_LEFT);
        VBox brand = new VBox(0, label("PELVITRA", "wordmark"), label("MANAGER", "brand-subtitle"));
        brand.setMouseTransparent(true);
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        // Hidden and unmanaged until showEnvironment, so the badge takes no space when there is no
        // special environment.
        environment.getStyleClass().add("environment-badge"); environment.setVisible(false); environment.setManaged(false);
        settings.getStyleClass().add("quiet-button");
        discord.setTooltip(new Tooltip("Get help and report bugs on the Pelvitra Discord. Opens in your browser."));
        // Shown only by display when a snapshot reports a manager update outside demo mode.
        managerUpdate.getStyleClass().add("manager-update-button"); managerUpdate.setVisible(false); managerUpdate.setManaged(false);
        content.getChildren().addAll(brand, spacer, environment, managerUpdate); HBox.setHgrow(content, Priority.ALWAYS);
        // Settings sits beneath the window controls.
        HBox settingsRow = new HBox(settings); settingsRow.setAlignment(Pos.CENTER_RIGHT);
        settingsRow.getStyleClass().add("header-settings");
        // The window is passed as a supplier and read when a control is used; requestClose
        // replaces a plain close so the busy guard applies.
        VBox rightSide = new VBox(0, WindowChrome.controls(() -> window, this::requestClose, true), settingsRow);
        rightSide.setAlignment(Pos.TOP_RIGHT);
        HBox header = new HBox(content, rightSide); header.getStyleClass().add("app-header"); WindowChrome.draggable(header, () -> window, true); return header;
    }

    /**
     * Same busy guard as the close-request handler in start, for the header close control.
     */
    private void requestClose() {
        if (busy) information("Pelvitra is working", "Let the current operation finish before closing the Manager.");
        else window.close();
    }

    /**
     * setAll replaces any earlier classes, so repeated calls keep exactly the two badge classes;
     * managed is set along with visible so the hidden badge took no layout space.
     */
    private void showEnvironment(String name) {
        environment.setText(name); environment.getStyleClass().setAll("environment-badge", "test-badge"); environment.setVisible(true); environment.setManaged(true);
    }

    // Order: instance selector → installation state and actions → release notes → progress.
    private Node content(Image icon) {
        // mainBody, heroActions and, through progressPanel, operationBox are assigned here for
        // compactLayout.
        VBox body = new VBox(13); mainBody = body; body.getStyleClass().add("main-content"); body.getChildren().add(instancePanel());
        HBox top = new HBox(22); top.getStyleClass().add("installation-panel"); top.setAlignment(Pos.TOP_LEFT);
        // The 430 px minimum keeps the heading and buttons readable beside the fixed 255 px fruit
        // panel.
        VBox details = new VBox(6); heroActions = details; HBox.setHgrow(details, Priority.ALWAYS); details.setMinWidth(430);
        heading.getStyleClass().add("state-heading"); heading.setWrapText(true); heading.setMaxWidth(Double.MAX_VALUE);
        description.getStyleClass().add("state-description");
        description.setWrapText(true);
        HBox versions = new HBox(34); versions.getStyleClass().add("version-row");
        versions.getChildren().addAll(versionColumn("INSTALLED", installedValue), versionColumn("LATEST RELEASE", availableValue));
        primary.setMaxWidth(Double.MAX_VALUE); primary.setMinHeight(54); primary.setWrapText(true); primary.getStyleClass().add("primary-button");
        agreement.getStyleClass().add("license-agreement"); Hyperlink legal = new Hyperlink("Read license terms"); legal.getStyleClass().add("text-link");
        // The agreement's own listener in wireActions refreshes the buttons; the hyperlink only
        // opens the terms.
        legal.setOnAction(event -> showTerms()); HBox termsRow = new HBox(8, agreement, legal); termsRow.setAlignment(Pos.CENTER_LEFT);
        termsRow.getStyleClass().add("consent-row");
        HBox secondary = new HBox(10, repair, rollback); repair.getStyleClass().add("secondary-button");
        rollback.getStyleClass().add("secondary-button");
        secondary.setAlignment(Pos.CENTER_LEFT);
        details.getChildren().addAll(label("YOUR PELVITRA", "eyebrow"), heading, description, versions,
                primary, termsRow, secondary);
        top.getChildren().addAll(details, fruitDisplay(icon));
        body.getChildren().add(top);

        HBox release = new HBox(20); release.getStyleClass().add("release-panel");
        release.setAlignment(Pos.CENTER_LEFT);
        VBox releaseText = new VBox(7, releaseTitle, releaseSummary);
        releaseTitle.getStyleClass().add("eyebrow"); releaseSummary.getStyleClass().add("release-summary");
        releaseSummary.setEditable(false); releaseSummary.setWrapText(true);
        releaseSummary.setPrefRowCount(3); releaseSummary.setMinHeight(45); releaseSummary.setMaxHeight(72);
        HBox.setHgrow(releaseText, Priority.ALWAYS); notes.getStyleClass().add("text-button");
        release.getChildren().addAll(releaseText, notes); body.getChildren().add(release);
        body.getChildren().add(progressPanel());
        // installNode must be set before tabbed runs, because showTab ignores calls while either
        // surface is null.
        ScrollPane installScroll = new ScrollPane(body); installScroll.setFitToWidth(true); installScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); installScroll.getStyleClass().add("main-scroll"); installNode = installScroll;
        return tabbed(installScroll);
    }

    private Node tabbed(Node install) {
        // The supplier reads the current selection each time the panel asks, so the PBR tab
        // follows later instance changes without being rebuilt.
        pbr = new PbrPanel(() -> snapshot == null ? null : snapshot.selected(), pbrPreviewJar);
        pbrNode = pbr.node();
        ToggleGroup group = new ToggleGroup();
        installTab = new ToggleButton("Pelvitra");
        pbrTab = new ToggleButton("Pelvitra PBR");
        for (ToggleButton tab : List.of(installTab, pbrTab)) { tab.getStyleClass().add("tab-button"); tab.setToggleGroup(group); }
        // A ToggleGroup lets the user click the selected tab to deselect it; reselecting the old
        // tab keeps exactly one tab active.
        group.selectedToggleProperty().addListener((value, oldTab, newTab) -> { if (newTab == null) oldTab.setSelected(true); });
        installTab.setOnAction(event -> showTab(false));
        pbrTab.setOnAction(event -> showTab(true));
        installTab.setSelected(true);
        HBox toggle = new HBox(8, installTab, pbrTab); toggle.getStyleClass().add("tab-bar");
        StackPane surfaces = new StackPane(install, pbrNode); VBox.setVgrow(surfaces, Priority.ALWAYS);
        // Starts on the install surface; the demo can later switch with showTab(true).
        showTab(false);
        return new VBox(toggle, surfaces);
    }

    private void showTab(boolean pbrSelected) {
        // Guards against calls made before tabbed has created both surfaces.
        if (installNode == null || pbrNode == null) return;
        installNode.setVisible(!pbrSelected); installNode.setManaged(!pbrSelected);
        pbrNode.setVisible(pbrSelected); pbrNode.setManaged(pbrSelected);
        // The PBR panel is refreshed every time its tab is shown, so it reflects the instance
        // selected since the last visit.
        if (pbrSelected) { pbrTab.setSelected(true); pbr.refresh(); } else installTab.setSelected(true);
    }

    private Node instancePanel() {
        // instanceControls is kept for compactLayout, which changes its spacing.
        VBox choice = new VBox(6); instanceControls = choice; choice.getStyleClass().add("instance-panel"); choice.getChildren().add(label("MINECRAFT INSTANCE", "eyebrow"));
        instances.setPromptText("Choose a detected Fabric instance"); instances.setMaxWidth(Double.MAX_VALUE);
        instances.setMinHeight(38);
        instances.setAccessibleText("Selected Minecraft Fabric instance");
        // The button cell and the list cells share profileCell, so the closed box and the dropdown
        // show the same names and tooltips.
        instances.setButtonCell(profileCell());
        instances.setCellFactory(list -> profileCell());
        HBox selector = new HBox(9, instances, chooseFolder, discover); HBox.setHgrow(instances, Priority.ALWAYS);
        chooseFolder.getStyleClass().add("secondary-button"); discover.getStyleClass().add("quiet-button"); selector.setAlignment(Pos.CENTER_LEFT);
        instanceDetail.getStyleClass().add("instance-detail");
        instancePath.getStyleClass().add("instance-path");
        instancePath.setWrapText(true);
        instancePath.setMaxHeight(35);
        HBox pathRow = new HBox(14, instanceDetail, instancePath); pathRow.setAlignment(Pos.CENTER_LEFT);
        // The version detail keeps its preferred width, while the path may shrink to zero and is
        // kept on one line, so a long folder path clips instead of pushing the row wider; display
        // puts the full path in a tooltip.
        instanceDetail.setMinWidth(Region.USE_PREF_SIZE);
        instancePath.setMinWidth(0);
        instancePath.setWrapText(false); HBox.setHgrow(instancePath, Priority.ALWAYS);
        choice.getChildren().addAll(selector, pathRow);
        return choice;
    }

    private ListCell<Profiles.Profile> profileCell() {
        return new ListCell<>() {
            @Override protected void updateItem(Profiles.Profile item, boolean empty) {
                // Empty or recycled cells must clear both text and tooltip, or a cell reused for
                // the prompt would keep an old profile.
                super.updateItem(item, empty); setText(empty || item == null ? null : profileName(item));
                setTooltip(empty || item == null ? null : new Tooltip("Minecraft " + item.minecraft() + " / Fabric " + item.loader() + "\n" + item.gameDir()));
            }
        };
    }

    private Node versionColumn(String caption, Label value) {
        // For availableValue the shared availableCaption field is used instead of a new label, so
        // display can later change its text.
        value.getStyleClass().add("version-value"); Label captionLabel = value == availableValue ? availableCaption : label(caption, "small-label");
        captionLabel.getStyleClass().setAll("small-label");
        VBox column = new VBox(5, captionLabel, value); column.getStyleClass().add("version-column"); return column;
    }

    private Node fruitDisplay(Image icon) {
        // Fixed at 255 px wide, so the hero row's width depends only on the details column.
        fruitPanel = new StackPane(); fruitPanel.setMinWidth(255); fruitPanel.setPrefWidth(255);
        fruitPanel.setMaxWidth(255); fruitPanel.setPrefHeight(250);
        fruitPanel.getStyleClass().add("fruit-display");
        if (icon != null) {
            // Pre-scaled images for the regular and compact layouts.
            heroLargeFruit = image(190); heroCompactFruit = image(148);
            heroFruit = fruitImage(heroLargeFruit, 190); fruitPanel.getChildren().add(heroFruit);
        }
        // Decorative only; never intercepts clicks.
        fruitPanel.setMouseTransparent(true);
        return fruitPanel;
    }

    // Tighten spacing and shrink the fruit on short windows; restore the full layout when there is room.
    private void compactLayout(boolean compact) {
        // The pseudo-class lets the stylesheet follow the same compact decision as the spacing
        // values set here.
        root.pseudoClassStateChanged(COMPACT, compact);
        mainBody.setSpacing(compact ? 8 : 10); heroActions.setSpacing(compact ? 3 : 4);
        instanceControls.setSpacing(compact ? 4 : 6); operationBox.setSpacing(compact ? 5 : 10);
        primary.setMinHeight(compact ? 42 : 54); fruitPanel.setPrefHeight(compact ? 188 : 250); status.setMinHeight(compact ? 20 : 28);
        // heroFruit is null when the branding image was missing; only the panel height changes
        // then.
        if (heroFruit != null) {
            heroFruit.setImage(compact ? heroCompactFruit : heroLargeFruit);
            // Resize the view as well, so its bounds shrink with the image.
            heroFruit.setFitWidth(compact ? 148 : 190); heroFruit.setFitHeight(compact ? 148 : 190);
        }
    }

    private Node progressPanel() {
        // operationBox is kept for compactLayout.
        VBox box = new VBox(10); operationBox = box; box.getStyleClass().add("operation-panel");
        operationLabel.getStyleClass().add("small-label");
        experienceBar.setAccessibleText("Installation progress; details appear in the stage labels below.");
        // Draws the empty track before the first layout, with no stage and no pulse.
        paintProgress(0);
        HBox stages = new HBox(24);
        for (String name : List.of("Downloading", "Verifying", "Installing", "Complete")) {
            // All markers start grey; paintProgress recolors them from stageIndex.
            Rectangle marker = new Rectangle(7, 7, Color.web("#74766f")); Label stage = label(name, "stage-label");
            stageMarkers.add(marker); stageLabels.add(stage); HBox item = new HBox(7, marker, stage); item.setAlignment(Pos.CENTER_LEFT); stages.getChildren().add(item);
        }

        status.getStyleClass().add("status-message"); status.setWrapText(true);
        // The minimum height keeps the layout steady when the status text switches between empty
        // and one line.
        status.setMaxWidth(Double.MAX_VALUE); status.setMinHeight(28); box.getChildren().addAll(operationLabel, experienceBar, stages, status); return box;
    }

    private Node footer() {
        HBox footer = new HBox(14); footer.getStyleClass().add("app-footer"); footer.setAlignment(Pos.CENTER_LEFT);
        check.getStyleClass().add("text-button");
        Button diagnostics = new Button("Diagnostics"); diagnostics.getStyleClass().add("text-button");
        diagnostics.setOnAction(event -> showDiagnostics());
        createReport.getStyleClass().add("text-button");
        // The report's privacy option lives in Settings, not beside this button.
        createReport.setTooltip(new Tooltip("Create local text files for support. Nothing is uploaded. Privacy options are in Settings."));
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        footerVersion.getStyleClass().add("footer-caption");
        discord.getStyleClass().add("text-button");
        footer.getChildren().addAll(check, diagnostics, createReport, discord, spacer, footerVersion);
        return footer;
    }

    private void wireActions() {
        // A user pick starts a select operation only when display is not filling the box, no
        // operation is running and this is not a demo.
        instances.valueProperty().addListener((value, old, selected) -> {
            if (!applying && selected != null && !busy && !demo) operate("Selecting instance", consumer -> service.select(selected));
        });
        chooseFolder.setOnAction(event -> chooseDirect());
        discover.setOnAction(event -> operate("Finding instances", consumer -> service.discover()));
        check.setOnAction(event -> operate("Checking for updates", consumer -> service.checkUpdates()));
        // The privacy choice is copied at click time, so a change made in Settings while the
        // report runs does not affect it.
        createReport.setOnAction(event -> { boolean hideUser = hideReportUser;
            operate("Creating report", consumer -> {
                SupportReport.Result report = service.createReport(hideUser);
                // Posted from the worker thread; the text depends on whether the report folder
                // opened and names the directory that holds the report.
                Platform.runLater(() -> information("Report created", (report.folderOpened()
                        ? "The report folder has opened."
                        : "The report is saved, but the folder could not open automatically.")
                        + "\n\n" + report.directory() + "\n\nDescribe the problem in Discord, then send only the individual text files requested by support. Review each file first; logs may contain your Minecraft name, chat, server addresses and PC details. Use a private support channel."));
                // The returned snapshot is shown by operate like any other result.
                return service.snapshot(); });
        });
        settings.setOnAction(event -> showSettings());
        // Opens the help link in the default browser through the JavaFX host services.
        discord.setOnAction(event -> getHostServices().showDocument(DISCORD));
        agreement.selectedProperty().addListener((value, old, selected) -> updateButtons());
        // With no release known, the primary button runs an update check with no agreement needed.
        // Otherwise it installs or updates only when the license box is ticked, and the title
        // picks "Updating" or "Installing" by whether a version is installed.
        primary.setOnAction(event -> {
            if (!view.release()) operate("Checking for updates", consumer -> service.checkUpdates());
            else if (agreement.isSelected()) operate(view.hasInstalled() ? "Updating Pelvitra" : "Installing Pelvitra",
                    consumer -> service.install(true, consumer));
        });
        // Repair needs the license agreement, like an install; the disabled state in updateButtons
        // enforces the same rule.
        repair.setOnAction(event -> { if (agreement.isSelected()) operate("Repairing Pelvitra", consumer -> service.repair(true, consumer)); });
        rollback.setOnAction(event -> {
            // Rollback asks first through confirm, which defaults to Cancel.
            if (confirm("Roll back Pelvitra?", "Restore the previous verified Pelvitra build for this instance? Your other mods and worlds are preserved.", "Roll back"))
                operate("Rolling back Pelvitra", consumer -> service.rollback(consumer));
        });
        // Opens the full release notes; the button is disabled when the notes are blank.
        notes.setOnAction(event -> textDialog("Release notes", "Pelvitra " + view.available(), view.releaseNotes()));
        managerUpdate.setOnAction(event -> {
            // Only acts when the last snapshot offered a manager update.
            if (snapshot == null || snapshot.managerUpdate() == null) return;
            String managerNotes = clean(snapshot.managerNotes()).strip();
            if (confirm("Update Pelvitra Manager?", "Pelvitra Manager "
                    + snapshot.managerUpdate() + " is available. Manager will download and verify the update, close briefly, upgrade your existing installation without setup questions, then reopen."
                    + (managerNotes.isEmpty() ? "" : "\n\n" + managerNotes), "Update"))
                operate("Updating Pelvitra Manager", consumer -> {
                    // Order matters: the update is prepared and checked first, then the installer
                    // is launched, then the app exits on the FX thread so the installer can
                    // replace it.
                    Path installer = service.prepareManagerUpdate(consumer);
                    service.launchManagerInstaller(installer);
                    Platform.runLater(Platform::exit);
                    return service.snapshot(); });
        });
    }

    /**
     * Runs once at startup outside demo mode. The UI stays busy until the service has loaded,
     * discovered instances and checked for updates, or until one of those steps fails.
     */
    private void initialize() {
        setBusy(true, "Opening Pelvitra Manager");
        worker.execute(() -> {
            try {
                // Configuration is read before the service, so the test badge and footer version
                // appear even if loading the service later fails.
                ManagerService.Config configuration = ManagerService.configuration();
                Platform.runLater(() -> {
                    testOnly = configuration.testOnly();
                    if (testOnly) showEnvironment("TEST ONLY · LOCAL RELEASES");
                    footerVersion.setText("MANAGER " + configuration.managerVersion() + "  /  ORCHARD WORKS");
                });
                ManagerService loaded = ManagerService.configured();
                // Both fields are set on the worker thread; the manager update notice is shown
                // only after loading ends, through showManagerUpdateNotice.
                service = loaded; managerUpdateNotice = loaded.takeManagerUpdateResult();
                ManagerService.Snapshot discovered = loaded.discover();
                Platform.runLater(() -> display(discovered));
                // Discovered instances are shown before the release host is contacted.
                ManagerService.Snapshot updates = loaded.checkUpdates();
                // updateChecked is set before display, so the first live result already uses the
                // latest-release wording.
                Platform.runLater(() -> { updateChecked = true; display(updates); setBusy(false, ""); showManagerUpdateNotice(); });
            } catch (Exception error) {
                // If the service loaded before the failure, its current snapshot is still
                // displayed; otherwise only a setup heading is shown.
                ManagerService fallback = service; ManagerService.Snapshot current = fallback == null ? null : fallback.snapshot();
                Platform.runLater(() -> {
                    if (current != null) display(current); else { heading.setText("Manager setup needs attention"); description.setText("Open Diagnostics to review the problem."); }
                    showFailure(error);
                    setBusy(false, ""); showManagerUpdateNotice();
                });
            }
        });
    }

    /**
     * Runs one service task on the worker thread with the UI marked busy, streams its progress
     * text to progress(), then displays the returned snapshot. Failures are shown in the status
     * line together with the service's current snapshot.
     */
    private void operate(String title, Operation work) {
        // Demo mode never reaches the service; every action just explains that the preview changes
        // nothing.
        if (demo) { information("Visual preview", "This preview uses synthetic information. It does not scan Minecraft, contact a release host, or change any files."); return; }
        // While busy, or before the service has loaded, a request is ignored without any message.
        if (busy || service == null) return;
        // The stage state is reset before setBusy, so the first repaint shows an empty bar with
        // the labels for this operation.
        stageIndex = -1;
        lastStage = ""; setStageNames(title); setBusy(true, title); paintProgress(0);
        worker.execute(() -> {
            try {
                // Each progress string is posted to the FX thread, because the task itself runs on
                // the worker thread.
                ManagerService.Snapshot result = work.run(text -> Platform.runLater(() -> progress(text)));
                Platform.runLater(() -> {
                    if (title.equals("Checking for updates")) updateChecked = true;
                    display(result); setBusy(false, "");
                    // COMPLETE is shown only if some progress text matched a stage; a task that
                    // reports nothing, such as a plain update check, finishes with the ready
                    // label.
                    if (stageIndex >= 0) { stageIndex = 3; operationLabel.setText("COMPLETE"); paintProgress(0); }
                });
            } catch (Exception error) {
                // The fallback snapshot is read on the worker thread, right after the failure.
                ManagerService.Snapshot current = service.snapshot();
                Platform.runLater(() -> {
                    // A failed check clears updateChecked, so the headings stop claiming an
                    // up-to-date answer.
                    if (title.equals("Checking for updates")) updateChecked = false;
                    display(current); showFailure(error); setBusy(false, ""); operationLabel.setText("OPERATION STOPPED");
                });
            }
        });
    }

    /**
     * action keeps the operation name for the primary button text while busy.
     */
    private void setBusy(boolean working, String name) {
        busy = working; action = name;
        if (working) {
            status.getStyleClass().remove("error-message"); status.setText(name + "…");
            operationLabel.setText(name.toUpperCase());
            pulse.play();
        }
        else { pulse.stop(); paintProgress(pulseFrame); if (stageIndex < 0) operationLabel.setText("READY WHEN YOU ARE"); }
        updateButtons();
    }

    /**
     * The stage is inferred from keywords in the progress text, and the first match wins:
     * complete, then install/restor/clean, then verif, then download/remov. "Verifying the
     * downloaded Pelvitra release…" contains both "verif" and "download", but it maps to stage 1.
     * Text that matches nothing leaves the stage unchanged.
     */
    private void progress(String text) {
        // Runs on the FX thread for each progress string; the text goes to both the status line
        // and the upper-case operation label.
        lastStage = clean(text); status.setText(lastStage); String lowered = lastStage.toLowerCase();
        if (lowered.contains("complete")) stageIndex = 3;
        else if (lowered.contains("install") || lowered.contains("restor")
            || lowered.contains("clean")) stageIndex = 2;
        else if (lowered.contains("verif")) stageIndex = 1;
        else if (lowered.contains("download") || lowered.contains("remov")) stageIndex = 0;
        operationLabel.setText(lastStage.toUpperCase());
        // Painting with the current pulseFrame keeps the pulse position steady when a stage change
        // arrives between timeline frames.
        paintProgress(pulseFrame);
    }

    /**
     * Only the four labels are renamed; progress() still maps keywords to the same indexes 0–3.
     * The titles compared here must match the ones passed to operate(), such as "Removing Pelvitra"
     * and "Rolling back Pelvitra".
     */
    private void setStageNames(String title) {
        List<String> names = title.equals("Creating report")
                ? List.of("Local files", "Privacy", "Report folder", "Complete")
                : title.startsWith("Removing") ? List.of("Removing Pelvitra", "Owned files", "Finishing", "Complete")
                : title.startsWith("Rolling") ? List.of("Previous build", "Verifying", "Restoring", "Complete")
                : List.of("Downloading", "Verifying", "Installing", "Complete");
        // Every list has exactly four names, one for each stage label made in progressPanel.
        for(int index = 0; index < names.size(); index++) stageLabels.get(index).setText(names.get(index));
    }

    // Pixel-style progress bar painted on the canvas: 32 cells, 8 per stage, with a pulsing preview while busy.
    private void paintProgress(int frame) {
        // Worked example: stageIndex 1 fills 8 cells and stageIndex 2 fills 16. Stage 3 fills all
        // 32, not 24, so "Complete" shows a full bar.
        int filled = stageIndex < 0 ? 0 : stageIndex == 3 ? 32 : stageIndex * PROGRESS_FILLED;
        GraphicsContext g = experienceBar.getGraphicsContext2D();
        g.clearRect(0, 0, PROGRESS_WIDTH, 15);
        // Dark border with clipped corners, then the empty track.
        g.setFill(Color.web("#0f1110"));
        // The two overlapping dark rectangles leave 3 px notches at each corner; the track is then
        // drawn 3 px inside on every side.
        g.fillRect(3, 0, PROGRESS_WIDTH - 6, 15);
        g.fillRect(0, 3, PROGRESS_WIDTH, 9);
        g.setFill(Color.web("#27331f"));
        g.fillRect(3, 3, PROGRESS_WIDTH - 6, 9);
        // Worked example: at stageIndex 1 while busy, frame 13 gives 13 % 8 + 1 = 6 preview cells,
        // so 14 cells are shown and the width is floor(540 × 14 / 32) = 236 px. A complete bar
        // gets no preview cells.
        int previewCells = busy && filled < 32 ? Math.min(PROGRESS_FILLED, (frame % PROGRESS_FILLED) + 1) : 0;
        int shownCells = filled + previewCells;
        int width = (int) Math.floor((PROGRESS_WIDTH - 6.0) * shownCells / 32);
        // The fill is drawn in three bands: a base, a lighter top 3 px and a darker bottom 3 px.
        g.setFill(Color.web("#738c4c")); g.fillRect(3, 3, width, 9);
        g.setFill(Color.web("#8fa965")); g.fillRect(3, 3, width, 3);
        g.setFill(Color.web("#566939")); g.fillRect(3, 9, width, 3);
        g.setFill(Color.web("#0f1110"));
        // Draws 17 dark 3 px separators at x = 30, 60, … 510 over the filled track.
        for (int index = 1; index < 18; index++) g.fillRect(3 + index * 30 - 3, 3, 3, 9);
        // setAll resets each label's classes first, so a stage that moves from active to done does
        // not keep both classes.
        for (int index = 0; index < stageLabels.size(); index++) {
            stageLabels.get(index).getStyleClass().setAll("stage-label");
            if (stageIndex == 3 || index < stageIndex) stageLabels.get(index).getStyleClass().add("stage-done");
            else if (index == stageIndex) stageLabels.get(index).getStyleClass().add("stage-active");
            stageMarkers.get(index).setFill(Color.web(stageIndex == 3 || index < stageIndex
                    ? "#e6c75a" : index == stageIndex ? "#f5c25f" : "#74766f"));
        }
    }

    /**
     * Updates the instance list and the manager update button from the snapshot, then hands a View
     * built from it to the other display overload.
     */
    private void display(ManagerService.Snapshot value) {
        // applying stays true until the items and the selection are set, so the listener in
        // wireActions ignores these changes.
        snapshot = value; applying = true; List<Profiles.Profile> selectable = new ArrayList<>(
                value.profiles().stream().filter(profile -> profile.fabric() && !profile.otherModLoader()).toList());
        // Only Fabric profiles without another mod loader are offered, but the selected profile is
        // appended even when it fails that filter, so the combo box can still show it.
        if (value.selected() != null && !selectable.contains(value.selected())) selectable.add(value.selected());
        instances.getItems().setAll(selectable); instances.getSelectionModel().select(value.selected());
        applying = false;
        // The manager update button is never shown in demo mode.
        boolean showManagerUpdate = value.managerUpdate() != null && !demo;
        managerUpdate.setText(showManagerUpdate ? "Manager " + value.managerUpdate() + " available" : "Update Manager");
        managerUpdate.setVisible(showManagerUpdate); managerUpdate.setManaged(showManagerUpdate);
        display(View.of(value));
    }

    private void display(View next) {
        view = next;
        // The agreement is cleared whenever the offered release version changes, so consent given
        // for one release does not carry over to the next. Demo mode keeps its preset checkbox
        // state.
        if (!Objects.equals(termsVersion, next.available())) { termsVersion = next.available(); if (!demo) agreement.setSelected(false); }
        instanceDetail.setText(next.selected() ? "Minecraft " + next.minecraft() + "   /   Fabric " + next.loader()
                : "Choose a detected Fabric instance, or locate its actual game folder.");
        instancePath.setText(next.folder());
        instancePath.setTooltip(next.folder().isBlank() ? null : new Tooltip(next.folder()));
        // Shows the installed version, "Not installed" for a selected instance without Pelvitra, or
        // a dash with no selection.
        installedValue.setText(next.hasInstalled() ? next.installed() : next.selected() ? "Not installed" : "—");
        // A blank available version means no release is known yet.
        availableValue.setText(next.release() ? next.available() : "Not checked");
        // Until a live check succeeds, a known release is labelled as verified rather than latest.
        availableCaption.setText(!updateChecked && next.release() ? "VERIFIED RELEASE" : "LATEST RELEASE");
        availableValue.getStyleClass().setAll("version-value", next.update() ? "available-version" : "neutral-version");
        // The first matching case sets the heading: no selection, not installed, release blocked,
        // update available, confirmed up to date, and finally installed but unconfirmed.
        if (!next.selected()) { heading.setText("Choose your Minecraft instance");
            description.setText("Select the Fabric instance you play. Pelvitra will take care of the rest.");
        } else if (!next.hasInstalled()) { heading.setText("Pelvitra is not installed");
            description.setText("Bring Pelvitra to this instance. Your other mods stay right where they are.");
        } else if (next.release() && !next.canInstall()) { heading.setText("Pelvitra is installed");
            description.setText("Review the instance status below before changing Pelvitra.");
        } else if (next.update()) { heading.setText("Update available");
            description.setText("The next Pelvitra build is ready for your Minecraft instance.");
        } else if (next.release() && next.canInstall() && updateChecked) {
            // Do not present an older local startup/recovery snapshot as a live answer to
            // “update available?”. The cached release may still describe the installed build.
            heading.setText("Pelvitra is up to date");
            description.setText("You have the current published build. You’re ready to play.");
        } else { heading.setText("Pelvitra is installed");
            description.setText("Check the latest release when your connection is available.");
        }
        // The release title repeats the verified versus latest distinction with the version
        // appended.
        releaseTitle.setText(next.release()
                ? (updateChecked ? "LATEST RELEASE  /  " : "VERIFIED RELEASE  /  ") + next.available()
                : "LATEST RELEASE");
        // Blank notes fall back to a general reminder, and the full-notes button is disabled
        // below.
        releaseSummary.setText(next.releaseNotes().isBlank()
                ? "Releases are verified before installation. Keep Minecraft closed while Pelvitra is being changed."
                : next.releaseNotes().strip());
        // Moving the caret to 0 scrolls the read-only summary back to its first line after new
        // text.
        releaseSummary.positionCaret(0); notes.setDisable(next.releaseNotes().isBlank());
        status.getStyleClass().remove("error-message");
        // A blank service message keeps the previous status text instead of clearing it.
        if (!next.message().isBlank()) status.setText(next.message());
        // Installation being blocked for a selected instance with a known release is shown as an
        // error.
        if (next.selected() && next.release() && !next.canInstall()) status.getStyleClass().add("error-message");
        updateButtons();
    }

    private void updateButtons() {
        // An install counts as deliberate only when a release is known and either nothing is
        // installed or an update is offered.
        boolean deliberateInstall = view.release() && (!view.hasInstalled() || view.update());
        // Worked example: selected, installed, release known, installable, no update, and a live
        // check done gives "PELVITRA IS UP TO DATE" with the button disabled, because
        // deliberateInstall is false.
        primary.setText(busy ? action.toUpperCase() + "…"
                : !view.selected() ? "INSTALL PELVITRA"
                : !view.hasInstalled() ? "INSTALL PELVITRA"
                : !view.release() ? "CHECK FOR UPDATES"
                : !view.canInstall() ? "INSTALLATION NEEDS ATTENTION"
                : view.update() ? "UPDATE TO " + view.available() + "  →"
                : updateChecked ? "PELVITRA IS UP TO DATE" : "PELVITRA IS INSTALLED");
        // A deliberate install also needs the service to allow it and the license box ticked.
        boolean actionEnabled = deliberateInstall && view.canInstall() && agreement.isSelected();
        // When Pelvitra is installed but no release is known, the primary button runs an update
        // check. That check needs no agreement, so the button stays enabled.
        if (view.selected() && view.hasInstalled() && !view.release()) actionEnabled = true;
        // Outside demo mode, nothing runs before the service has loaded.
        primary.setDisable(busy || (!demo && service == null) || !actionEnabled);
        // With nothing installed the same button reads "Repair download"; either way it needs the
        // agreement and an installable state.
        repair.setText(view.hasInstalled() ? "Repair" : "Repair download"); repair.setDisable(busy || !view.canInstall() || !agreement.isSelected());
        repair.setTooltip(agreement.isSelected() ? null : new Tooltip("Agree to the license terms before repairing Pelvitra."));
        // The agreement cannot be ticked until a release is known, since termsVersion ties it to
        // that release.
        rollback.setDisable(busy || !view.canRollback()); agreement.setDisable(busy || !view.release());
        // Every control that would start an operation is locked while busy.
        instances.setDisable(busy); chooseFolder.setDisable(busy || (!demo && service == null)); discover.setDisable(busy || (!demo && service == null));
        check.setDisable(busy || (!demo && service == null)); createReport.setDisable(busy || (!demo && service == null)); settings.setDisable(busy);
    }

    private void showFailure(Exception error) {
        // A null exception message counts as blank and gets the generic fallback text.
        String message = clean(error.getMessage());
        // If the view's message already contains the error text, the fuller service message is
        // shown instead.
        if (!message.isBlank() && view.message().contains(message)) message = view.message();
        // Worked example: a 400 character message is cut to its first 357 characters followed by
        // the Diagnostics hint.
        if (message.length() > 360) message = message.substring(0, 357) + "… Open Diagnostics for details.";
        status.setText(message.isBlank()
                ? "This operation could not finish. Open Diagnostics for details and try again." : message);
        // The error style is added once, so repeated failures do not stack duplicate classes.
        if (!status.getStyleClass().contains("error-message")) status.getStyleClass().add("error-message");
    }

    private void chooseDirect() {
        // Lets the user pick a folder by hand, confirm its game, loader and Java versions, and
        // then select it as a direct instance through the service.
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose the actual Minecraft instance folder (or its mods folder)");
        File folder = chooser.showDialog(window); if (folder == null) return;
        Dialog<ButtonType> dialog = dialog("Choose instance folder", "Confirm this Fabric instance");
        // The version fields start with the current selection's values, or blank when nothing is
        // selected.
        TextField minecraft = field("Minecraft version shown in your launcher", view.minecraft());
        TextField loader = field("Fabric Loader version shown in your launcher", view.loader());
        // Java is prefilled only when the last snapshot has a selected profile.
        TextField java = field("Game Java major version", snapshot == null || snapshot.selected() == null
                ? "" : String.valueOf(snapshot.selected().javaMajor()));
        Label intro = label("Use the versions configured for this instance in your launcher. The Manager will check them against the selected Pelvitra release.", "dialog-copy");
        intro.setWrapText(true);
        CheckBox confirmation = new CheckBox("This is the Fabric instance’s actual game folder, using its standard mods folder.");
        confirmation.setWrapText(true); confirmation.setMaxWidth(530);
        VBox panel = new VBox(13, intro, label(folder.toPath().toString(), "directory-label"),
                input("Minecraft", minecraft), input("Fabric Loader", loader), input("Game Java", java), confirmation);
        dialog.getDialogPane().setContent(ManagerDialogs.scroll(panel));
        ButtonType confirm = new ButtonType("Use this instance", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(confirm, ButtonType.CANCEL);
        // OK starts disabled, because the listeners below run only on changes.
        Button ok = (Button) dialog.getDialogPane().lookupButton(confirm); ok.setDisable(true);
        // The Java field must be 1 to 999 with no leading zero: "17" passes, "0", "017" and "1000"
        // do not. That check lets parseInt below succeed.
        Runnable validity = () -> ok.setDisable(!confirmation.isSelected() || minecraft.getText().isBlank()
                || loader.getText().isBlank() || !java.getText().matches("[1-9][0-9]{0,2}"));
        confirmation.selectedProperty().addListener((value, old, selected) -> validity.run());
        minecraft.textProperty().addListener((value, old, selected) -> validity.run());
        loader.textProperty().addListener((value, old, selected) -> validity.run());
        java.textProperty().addListener((value, old, selected) -> validity.run());
        // Closing or cancelling the dialog leaves the selection unchanged.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != confirm) return;
        int parsedJava = Integer.parseInt(java.getText());
        // The version texts are stripped of surrounding spaces before being passed on.
        operate("Selecting instance", consumer -> service.selectDirect(folder.toPath(),
                minecraft.getText().strip(), loader.getText().strip(), parsedJava, true));
    }

    private void showSettings() {
        // Shows the selected instance, an uninstall button, and the report privacy option, which
        // is stored only in hideReportUser.
        Dialog<ButtonType> dialog = dialog("Settings", "Manage installation");
        Label profile = label(view.selected() ? view.name() : "No Minecraft instance selected", "dialog-section-title");
        Label path = label(view.folder(), "directory-label"); path.setWrapText(true);
        Label note = label("Uninstall removes positively identified Pelvitra files from this instance. Your other mods, Fabric and worlds are preserved. The Manager remains available for reinstalling.", "dialog-copy"); note.setWrapText(true);
        Button uninstall = new Button("Uninstall Pelvitra…"); uninstall.getStyleClass().add("danger-button");
        // Uninstall is offered only for an installed instance and not while busy.
        uninstall.setDisable(busy || !view.hasInstalled());
        // The settings dialog closes first and the uninstall dialog opens on a later pulse, so the
        // two are never shown nested.
        uninstall.setOnAction(event -> { dialog.close(); Platform.runLater(this::showUninstall); });
        Label config = label("The Manager checks for releases when opened. No accounts, telemetry, background service or Minecraft launch.", "dialog-copy"); config.setWrapText(true);
        CheckBox hideUser = new CheckBox("Hide my Windows user name in reports");
        // The checkbox writes hideReportUser immediately; no apply step is needed.
        hideUser.setSelected(hideReportUser); hideUser.setWrapText(true); hideUser.setOnAction(event -> hideReportUser = hideUser.isSelected());
        Label reportPrivacy = label("Create report saves individual text files locally and opens their folder. Nothing is uploaded. Share only the files requested by support, after reviewing them.", "dialog-copy"); reportPrivacy.setWrapText(true);
        Label version = label(footerVersion.getText(), "small-label");
        VBox content = new VBox(15, profile, path, note, uninstall, new Separator(), label("REPORT PRIVACY", "eyebrow"), hideUser, reportPrivacy,
                label("SMALL BY DESIGN", "eyebrow"), config, version);
        dialog.getDialogPane().setContent(ManagerDialogs.scroll(content)); dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE); dialog.showAndWait();
    }

    private void showUninstall() {
        // Shows the uninstall choices and, only on explicit confirmation, runs the removal,
        // optionally deleting Pelvitra settings and cache data as well.
        Dialog<ButtonType> dialog = dialog("Uninstall Pelvitra", "Remove Pelvitra from " + view.name() + "?");
        Label warning = label("Close Minecraft first. Only Pelvitra-owned files will be removed; other mods and your worlds are preserved. You can install Pelvitra again with this Manager.", "dialog-copy"); warning.setWrapText(true);
        CheckBox data = new CheckBox("Also remove Pelvitra settings and owned cache / rollback data");
        data.setWrapText(true); Label dataNote = label("Normal uninstall preserves Pelvitra settings and verified download / rollback cache.", "dialog-copy"); dataNote.setWrapText(true);
        dialog.getDialogPane().setContent(ManagerDialogs.scroll(new VBox(16, warning, data, dataNote)));
        ButtonType uninstall = new ButtonType("Uninstall Pelvitra", ButtonBar.ButtonData.OK_DONE); dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, uninstall);
        // Cancel is made the default button and receives focus, so pressing Enter cannot uninstall
        // by accident.
        dialog.getDialogPane().lookupButton(uninstall).getStyleClass().add("danger-button");
        ((Button) dialog.getDialogPane().lookupButton(uninstall)).setDefaultButton(false);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        Platform.runLater(() -> dialog.getDialogPane().lookupButton(ButtonType.CANCEL).requestFocus());
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != uninstall) return;
        // The checkbox value is read when the task is created, on the FX thread.
        operate("Removing Pelvitra", consumer -> service.uninstall(data.isSelected(), consumer));
    }

    /**
     * Demo mode shows a fixed notice. Otherwise the dialog opens at once with a loading text while
     * the worker thread reads the diagnostics and fills them in later.
     */
    private void showDiagnostics() { if (demo) { textDialog("Diagnostics", "Visual preview", "Synthetic preview only. No Minecraft profiles have been read, no release host has been contacted, and no installation has been changed."); return; }
        Dialog<ButtonType> dialog = dialog("Diagnostics", "Details for troubleshooting"); TextArea text = ManagerDialogs.text("Reading diagnostics…", false);
        dialog.getDialogPane().setContent(text); ButtonType copy = new ButtonType("Copy diagnostics", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(copy, ButtonType.CLOSE);
        // Consuming the action in an event filter keeps the dialog open after copying, since
        // dialog buttons would otherwise close it.
        dialog.getDialogPane().lookupButton(copy).addEventFilter(ActionEvent.ACTION, event -> {
            ClipboardContent content = new ClipboardContent(); content.putString(text.getText()); Clipboard.getSystemClipboard().setContent(content); event.consume(); });
        // The status text is captured on the FX thread before the worker task, so it can be shown
        // when there is no service.
        String summary = status.getText(); worker.execute(() -> {
            String details = service == null ? "Manager configuration could not be loaded.\n" + summary : service.diagnostics();
            Platform.runLater(() -> text.setText(details)); }); dialog.showAndWait(); }

    private void showTerms() {
        // Loads the bundled license notice, falling back to the built-in text when it is missing,
        // unreadable or too large.
        String terms; try (InputStream stream = getClass().getResourceAsStream("/LICENSE.txt")) {
            if (stream == null) throw new IOException("Notice missing");
            // Reading one byte past the limit detects oversize files: exactly 65,536 bytes are
            // accepted, and 65,537 bytes are rejected.
            byte[] bytes = stream.readNBytes(65_537); if (bytes.length > 65_536) throw new IOException("Notice too large");
            terms = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException error) { terms = """
                Pelvitra Beta
                Copyright © 2026 Orchard Works. All rights reserved.

                This pre-release build is provided for personal testing only. You may not redistribute, re-upload, sell, sublicense, or publicly distribute it without written permission from Orchard Works.

                This pre-release software is provided ‘as is’, without warranties, to the extent permitted by applicable law. Use is at your own risk. Rights that applicable law does not allow to be excluded remain intact.

                Pelvitra is an independent project and is not affiliated with or endorsed by Mojang Studios or Microsoft. Separately licensed third-party components retain their own license terms.

                By checking ‘I agree’ and installing or repairing Pelvitra, you agree to these terms.""";
        } textDialog("Pelvitra license", "Orchard Works · Pelvitra Beta", terms);
    }

    /**
     * Shows a read-only text in a dialog with only a Close button.
     */
    private void textDialog(String title, String heading, String value) {
        Dialog<ButtonType> dialog = dialog(title, heading); TextArea text = ManagerDialogs.text(value, true);
        dialog.getDialogPane().setContent(text); dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE); dialog.showAndWait(); }

    private Dialog<ButtonType> dialog(String title, String heading) {
        // Index 0 is the manager stylesheet added in start, so dialogs share the main window's
        // styles.
        Dialog<ButtonType> dialog = ManagerDialogs.create(window, root.getScene().getStylesheets().get(0), title, heading);
        // In preview mode the matching settings or uninstall dialog hides itself, is captured
        // after 200 ms, then closes and exits the app.
        DialogPane pane = dialog.getDialogPane(); if (preview != null && ((previewScreen.equals("settings") && title.equals("Settings"))
                || (previewScreen.equals("uninstall") && title.equals("Uninstall Pelvitra")))) dialog.setOnShown(event -> {
            pane.getScene().getWindow().setOpacity(0); PauseTransition delay = new PauseTransition(Duration.millis(200));
            delay.setOnFinished(done -> Platform.runLater(() -> { exportPreview(pane); dialog.close(); Platform.runLater(Platform::exit); }));
            delay.play(); });
        return dialog; }
    /**
     * information and confirm block through showAndWait until the dialog closes.
     */
    private void information(String title, String text) { Dialog<ButtonType> dialog = dialog(title, title); dialog.getDialogPane().setContent(ManagerDialogs.text(text, true));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK); dialog.showAndWait(); }
    private boolean confirm(String title, String text, String action) { Dialog<ButtonType> dialog = dialog(title, title); dialog.getDialogPane().setContent(ManagerDialogs.text(text, true));
        ButtonType confirm = new ButtonType(action, ButtonBar.ButtonData.OK_DONE);
        // As in the uninstall dialog, Cancel is the default button, so Enter declines the action.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, confirm); ((Button) dialog.getDialogPane().lookupButton(confirm)).setDefaultButton(false);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        return dialog.showAndWait().orElse(ButtonType.CANCEL) == confirm; }
    private void showManagerUpdateNotice() {
        if (managerUpdateNotice == null) return;
        // The notice is cleared before the dialog opens, so it is shown at most once.
        String text = managerUpdateNotice; managerUpdateNotice = null; information("Manager update", text); }
    /**
     * Fills the window with a synthetic instance and release state chosen by the --state name;
     * updateChecked is set so the up-to-date wording can appear.
     */
    private void showDemo(String name) { updateChecked = true;
        if (name.equals("pbr")) showTab(true);
        showEnvironment("SYNTHETIC PREVIEW · NO FILE CHANGES");
        // The sample profile is marked as Fabric and is the only item, so the selector shows one
        // instance.
        Profiles.Profile sample = new Profiles.Profile(Path.of("C:/Minecraft"), null, "preview",
                "Fabric · Survival", Path.of("C:/Minecraft/Survival"), "26.2", "0.19.3", 25, true,
                false, Map.of(), null);
        // applying suppresses the selection listener while the combo box is filled.
        applying = true; instances.getItems().setAll(sample); instances.getSelectionModel().select(sample); applying = false;
        // "install" shows no installed build; "current" and "complete" show the installed build
        // equal to the release; "attention" shows a newer installed build that cannot be installed
        // over; any other name shows an update.
        boolean installed = !name.equals("install"); boolean current = name.equals("current") || name.equals("complete"); boolean attention = name.equals("attention"); boolean update = installed && !current && !attention;
        display(new View(sample.name(), sample.gameDir().toString(), sample.minecraft(), sample.loader(), installed ? attention ? "0.4.0-beta.14" : current ? "0.4.0-beta.13" : "0.4.0-beta.12" : "", "0.4.0-beta.13", attention ? "Installed Pelvitra is newer than the published release. Automatic downgrade is disabled." : "Ready. Keep Minecraft closed while installing or updating Pelvitra.", update, !attention, installed, "Lighting improvements and a smoother experience.\n\nThis is synthetic release information used to preview Pelvitra Manager’s desktop interface."));
        // The box is pre-ticked only for image captures, so interactive demos start unticked.
        agreement.setSelected(preview != null);
        // "busy" starts the pulse and feeds a verifying message, which progress maps to stage 1.
        if (name.equals("busy")) { setBusy(true, "Updating Pelvitra"); stageIndex = 1; progress("Verifying the downloaded Pelvitra release…"); }
        if (name.equals("complete")) { stageIndex = 3; operationLabel.setText("COMPLETE"); paintProgress(0); }
        updateButtons();
    }

    /**
     * The whole window is captured and the app exits right after.
     */
    private void savePreview(Node preview) { exportPreview(preview); Platform.exit(); }

    /**
     * Forces CSS and layout before the snapshot, so an unshown or just-built node renders at its
     * final size.
     */
    private void exportPreview(Node subject) { try {
        subject.applyCss(); if (subject instanceof Parent parent) parent.layout();
        if (preview.getParent() != null) Files.createDirectories(preview.getParent());
        // Any failure to write the PNG prints the trace and exits with status 2, so a caller can
        // detect a failed capture.
        ImageIO.write(SwingFXUtils.fromFXImage(subject.snapshot(new SnapshotParameters(), null), null),
                "png", preview.toFile()); } catch (Exception error) { error.printStackTrace(); System.exit(2); } }

    /**
     * The timeline and the worker are stopped first; shutdownNow interrupts a running task rather
     * than waiting for it.
     */
    @Override
    public void stop() {
        // Close the service on a daemon thread so shutdown never waits on it.
        pulse.stop(); worker.shutdownNow();
        // The service is read once into a local, so the close thread uses the instance that was
        // loaded.
        ManagerService loaded = service;
        if (loaded != null) {
            Thread closeThread = new Thread(() -> {
                try { loaded.close(); } catch (Exception ignored) { }
            }, "pelvitra-manager-close"); closeThread.setDaemon(true); closeThread.start();
        }
    }

    /**
     * Creates a text field with a prompt, used by chooseDirect.
     */
    private static TextField field(String prompt, String value) {
        TextField field = new TextField(value); field.setPromptText(prompt); return field;
    }

    private static Node input(String caption, TextField field) {
        return new VBox(6, label(caption, "small-label"), field);
    }

    /**
     * Every label made here gets one style class; dialog copy styles also get the fixed wrapping
     * width.
     */
    private static Label label(String text, String style) {
        Label result = new Label(text); result.getStyleClass().add(style);
        if (style.equals("dialog-copy") || style.equals("directory-label")) {
            // Dialog copy wraps at a fixed width and grows in height instead of clipping.
            result.setWrapText(true); result.setPrefWidth(DIALOG_COPY_WIDTH);
            result.setMaxWidth(DIALOG_COPY_WIDTH); result.setMinHeight(Region.USE_PREF_SIZE);
        }
        return result;
    }

    /**
     * Smoothing is off, so scaling keeps hard pixel edges; the ratio is preserved inside the
     * square fit box.
     */
    private static ImageView fruitImage(Image image, int size) {
        ImageView fruit = new ImageView(image); fruit.setFitWidth(size);
        fruit.setFitHeight(size); fruit.setPreserveRatio(true); fruit.setSmooth(false);
        return fruit;
    }

    private Image image() { return image(0); }
    /**
     * A size of 0 loads the image at its natural size. A missing resource or a read error returns
     * null, and callers check for it.
     */
    private Image image(int size) {
        try (InputStream stream = getClass().getResourceAsStream("/branding/pelvitra.png")) {
            return stream == null ? null : new Image(stream, size, size, true, false);
        } catch (IOException error) { return null; }
    }

    /**
     * Turns null into an empty string, so View fields and status text can use isBlank without null
     * checks.
     */
    private static String clean(String value) { return value == null ? "" : value; }

    /**
     * A hand-picked folder is shown by its folder name plus " · Fabric"; a root path without a
     * file name falls back to the profile name.
     */
    private static String profileName(Profiles.Profile profile) {
        return profile.direct() && profile.gameDir().getFileName() != null
                ? profile.gameDir().getFileName() + " · Fabric" : profile.name();
    }

    /**
     * Returns the value after the first occurrence of the flag, or null when the flag is missing
     * or is the last argument.
     */
    private static String argument(List<String> arguments, String name) {
        int index = arguments.indexOf(name); return index < 0 || index + 1 >= arguments.size()
                ? null : arguments.get(index + 1);
    }

    /**
     * A worker task gets a progress sink and returns the snapshot to display; any exception it
     * throws is shown by operate as a failure.
     */
    @FunctionalInterface private interface Operation {
        ManagerService.Snapshot run(Consumer<String> progress) throws Exception;
    }

    /**
     * Holds plain strings for display, with blank meaning absent; the three derived flags below
     * test exactly that.
     */
    private record View(String name, String folder, String minecraft, String loader, String installed,
            String available, String message, boolean update, boolean canInstall, boolean canRollback,
            String releaseNotes) {
        /**
         * The initial view: nothing selected, installed or released, and no action allowed.
         */
        static View empty() { return new View("", "", "", "", "", "", "Opening Pelvitra Manager…",
                false, false, false, ""); }
        /**
         * Without a selected profile, the name, folder and versions are blank, so selected() is
         * false.
         */
        static View of(ManagerService.Snapshot value) {
            Profiles.Profile selected = value.selected();
            return new View(selected == null ? "" : profileName(selected),
                    selected == null ? "" : selected.gameDir().toString(),
                    selected == null ? "" : selected.minecraft(),
                    selected == null ? "" : selected.loader(), clean(value.installedVersion()), clean(value.availableVersion()),
                    clean(value.message()), value.updateAvailable(), value.canInstall(), value.canRollback(),
                    clean(value.releaseNotes()));
        }
        /**
         * Selection is judged by a non-blank folder, not by the profile name.
         */
        boolean selected() { return !folder.isBlank(); }
        boolean hasInstalled() { return !installed.isBlank(); }
        boolean release() { return !available.isBlank(); }
    }
}
