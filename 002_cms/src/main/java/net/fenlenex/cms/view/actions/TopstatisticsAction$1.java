package net.fenlenex.cms.view.actions;
